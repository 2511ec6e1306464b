/*
 * A string callback that stores each value it receives into the code state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class CodeChanged(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it
    }
}
