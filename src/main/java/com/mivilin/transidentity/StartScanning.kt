/*
 * Callback with no arguments that passes true, with the scanning state, to setScanning.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class StartScanning(
    private val scanningState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setScanning(scanningState, true)
  }
}
