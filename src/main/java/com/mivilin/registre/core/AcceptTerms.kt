package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Sends version 0 when no terms are loaded or "version" is missing.
 */
suspend fun acceptTerms(termsDelegate: MutableState<JSONObject?>): JSONObject =
    Api.post("/auth/accept-terms", JSONObject().put("version", termsDelegate.value?.optInt("version") ?: 0))
