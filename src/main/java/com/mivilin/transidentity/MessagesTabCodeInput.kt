package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

/**
 * Upper-casing runs before truncating, so "ß" becomes "SS" and counts as two characters.
 */
internal class MessagesTabCodeInput(
    private val code: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Join codes are kept upper-case and at most 8 characters long
        code.value = it.uppercase().take(8)
    }
}
