/*
 * Passes old and new passwords, from Compose state or plain strings, to Auth.changePassword.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.Auth

internal suspend fun changePassword(
    passState: MutableState<String>,
    newPassState: MutableState<String>
): String {
    // Reads both states once when called.
    return Auth.changePassword(passState.value, newPassState.value)
}

internal suspend fun changePassword(old: String, new: String): String = Auth.changePassword(old, new)
