/*
 * A boolean callback that stores each value it receives into the termsOk state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class TermsChanged(private val termsOk: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        termsOk.value = it
    }
}
