/*
 * Builds a callback that writes each new value into the given state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal fun newPassHandler(newPassState: MutableState<String>): (String) -> Unit {
    return { value -> newPassState.value = value }
}
