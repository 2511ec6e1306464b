/*
 * Callable for text input that stores each new value into codeInputState.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class UpdateCodeInput(private val codeInputState: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { setCodeInput(codeInputState, text) }
}
