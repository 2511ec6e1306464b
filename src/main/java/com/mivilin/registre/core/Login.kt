package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

/**
 * The TOTP value is forwarded untrimmed, unlike the code in enableTwoFactor.
 */
suspend fun login(
    userDelegate: MutableState<String>,
    passDelegate: MutableState<String>,
    totpDelegate: MutableState<String>
) = Auth.login(
    userDelegate.value,
    passDelegate.value,
    totpDelegate.value
)
