/*
 * Callback with no arguments that passes null to setChosen, then true to setDeclined, in that
 * order, using its two stored states.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ResetChoiceAndDecline(
    private val chosenState: MutableState<JSONObject?>,
    private val declinedState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setChosen(chosenState, null)
    setDeclined(declinedState, true)
  }
}
