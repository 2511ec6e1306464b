/*
 * Stores each edited chat text, cut to its first 1000 characters, in the text state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

private class ChatInputLimiter(
    private val textState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { setChatScreenText(textState, it.take(1000)) }
}
