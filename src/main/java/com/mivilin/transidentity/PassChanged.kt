/*
 * A string callback that stores each value it receives into the pass state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class PassChanged(private val pass: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        pass.value = it
    }
}
