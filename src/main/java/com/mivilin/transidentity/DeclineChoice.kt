/*
 * Callback with no arguments that passes true, with the declined state, to setDeclined.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class DeclineChoice(
    private val declinedState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setDeclined(declinedState, true)
  }
}
