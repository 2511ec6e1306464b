/*
 * Callback with no arguments that passes the fixed text "illiterate", with the signature state, to
 * setSignature.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class SetSignatureIlliterate(
    private val sigState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    setSignature(sigState, "illiterate")
  }
}
