/*
 * Callback with no arguments that passes the signature state and an empty string to setSignature.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class ClearSignature(
    private val sigState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    setSignature(sigState, "")
  }
}
