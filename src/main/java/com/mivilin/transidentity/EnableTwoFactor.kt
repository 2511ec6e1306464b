/*
 * Posts a trimmed two-factor code, stores the returned stage in Session and returns it.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import org.json.JSONObject

internal suspend fun enableTwoFactor(codeState: MutableState<String>): String {
    // Surrounding whitespace is dropped, so " 123456 " sends "123456".
    val body = JSONObject().put("code", codeState.value.trim())
    val response = Api.post("/auth/2fa/enable", body)
    // A missing stage throws here, leaving Session unchanged.
    Session.stage = response.getString("stage")
    return response.getString("stage")
}

internal suspend fun enroll2fa(code: String): String = enableTwoFactor(mutableStateOf(code))
