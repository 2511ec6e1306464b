/*
 * Signs in through Auth.login with username, password and TOTP code, taken either from Compose
 * state or plain strings, returning its string result.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.Auth

internal suspend fun login(
    userState: MutableState<String>,
    passState: MutableState<String>,
    totpState: MutableState<String>
): String {
    return Auth.login(
        userState.value,
        passState.value,
        totpState.value
    )
}

internal suspend fun signIn(user: String, pass: String, totp: String): String = Auth.login(user, pass, totp)
