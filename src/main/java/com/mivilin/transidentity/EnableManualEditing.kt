/*
 * Callback with no arguments that sets true on both the manual and editing states, calling
 * setManual before setEditing.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class EnableManualEditing(
    private val manualState: MutableState<Boolean>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setManual(manualState, true)
    setEditing(editingState, true)
  }
}
