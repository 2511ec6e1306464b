/*
 * Confirms two-factor setup with a user code and copies the server's returned stage into Session.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun enableTwoFactor(codeState: MutableState<String>): String {
    // Trimming turns " 123456 " into "123456" before it is posted.
    val data = Api.post(
        "/auth/2fa/enable", JSONObject().put("code", codeState.value.trim())
    )
    Session.stage = data.getString("stage")
    return data.getString("stage")
}

/**
 * Wraps the code in a state and runs the call on the IO dispatcher.
 */
suspend fun enroll2fa(code: String): String = withContext(Dispatchers.IO) { enableTwoFactor(mutableStateOf(code)) }
