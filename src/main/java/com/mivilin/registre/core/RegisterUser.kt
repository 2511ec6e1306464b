package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Name, phone and password are sent as typed, without trimming, unlike the 2FA code.
 */
suspend fun registerUser(
    regNameDelegate: MutableState<String>,
    regPhoneDelegate: MutableState<String>,
    passDelegate: MutableState<String>
): JSONObject = Api.post(
    "/auth/register", JSONObject().put(
        "full_name", regNameDelegate.value
    ).put(
        "phone", regPhoneDelegate.value
    ).put("password", passDelegate.value)
)
