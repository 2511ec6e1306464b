/*
 * Passes the current username, password and TOTP field values to Auth.login and returns its
 * result.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

suspend fun login(
    userState: MutableState<String>,
    passState: MutableState<String>,
    totpState: MutableState<String>
) = Auth.login(
    userState.value,
    passState.value,
    totpState.value
)
