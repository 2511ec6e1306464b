/*
 * A string callback that stores each value it receives into the totp state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class TotpChanged(private val totp: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        totp.value = it
    }
}
