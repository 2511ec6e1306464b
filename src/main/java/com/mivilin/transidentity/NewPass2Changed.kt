/*
 * A string callback that stores each value it receives into the newPass2 state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class NewPass2Changed(private val newPass2: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPass2.value = it
    }
}
