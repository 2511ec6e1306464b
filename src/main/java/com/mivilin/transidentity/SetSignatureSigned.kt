/*
 * Callback with no arguments that passes the fixed text "signed", with the signature state, to
 * setSignature.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class SetSignatureSigned(
    private val sigState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    setSignature(sigState, "signed")
  }
}
