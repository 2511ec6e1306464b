/*
 * Posts acceptance of the terms version read from a terms object held in state or passed directly.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.mivilin.registre.core.Api
import org.json.JSONObject

internal suspend fun acceptTerms(termsState: MutableState<JSONObject?>): JSONObject {
    val body = JSONObject()
    val terms = termsState.value
    // Null terms or a missing or non-numeric version both send 0.
    val withVersion = body.put("version", terms?.optInt("version") ?: 0)
    return Api.post("/auth/accept-terms", withVersion)
}

internal suspend fun submitTerms(terms: JSONObject?): JSONObject = acceptTerms(mutableStateOf(terms))
