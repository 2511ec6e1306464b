/*
 * Posts a sign-up request built from three form fields and returns the server's JSON reply.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Values go out as typed, with no trimming or checks.
 */
suspend fun registerUser(
    regNameState: MutableState<String>,
    regPhoneState: MutableState<String>,
    passState: MutableState<String>
): JSONObject = Api.post(
    "/auth/register", JSONObject().put(
        "full_name", regNameState.value
    ).put(
        "phone", regPhoneState.value
    ).put("password", passState.value)
)
