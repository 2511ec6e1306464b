/*
 * Callback with no arguments that passes its stored participant object and chosen state to
 * setChosen on every call.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChooseParticipant(
    private val participant: JSONObject,
    private val chosenState: MutableState<JSONObject?>,
) : () -> Unit {
  override fun invoke() {
    setChosen(chosenState, participant)
  }
}
