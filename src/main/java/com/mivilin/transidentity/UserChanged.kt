/*
 * A string callback that stores each value it receives into the user state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class UserChanged(private val user: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        user.value = it
    }
}
