/*
 * Callable that dismisses a prompt by setting its shown-state to false.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

class LogoutCardDismiss(private val ask: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { ask.value = false }
}
