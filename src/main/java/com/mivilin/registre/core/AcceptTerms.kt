/*
 * Records acceptance of a terms version on the server, and the string overload also stores the
 * returned stage in Session.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun acceptTerms(termsState: MutableState<JSONObject?>): JSONObject =
    Api.post("/auth/accept-terms", JSONObject().put("version", termsState.value?.optInt("version") ?: 0))

suspend fun acceptTerms(version: String): JSONObject = withContext(Dispatchers.IO) {
    // optInt parses a numeric string, so "3" posts 3, while a non-numeric one posts 0.
    acceptTerms(mutableStateOf(JSONObject().put("version", version))).also { Session.stage = it.getString("stage") }
}
