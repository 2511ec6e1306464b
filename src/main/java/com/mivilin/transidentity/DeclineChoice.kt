package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class DeclineChoice(
    private val declinedState: MutableState<Boolean>,
) : Function0<Unit>, Function<Unit> {
  override fun invoke() {
    // Always sets true, so this callback never reverses a decline.
    setDeclined(declinedState, true)
  }
}
