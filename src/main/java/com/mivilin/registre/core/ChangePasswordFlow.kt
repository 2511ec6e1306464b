package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

/**
 * Both fields are read once, so later edits don't change this request.
 */
suspend fun changePasswordFlow(
    passDelegate: MutableState<String>, newPassDelegate: MutableState<String>
) = Auth.changePassword(
    passDelegate.value, newPassDelegate.value
)
