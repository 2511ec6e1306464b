/*
 * Loads the current terms, and the cast throws if the reply isn't an object.
 */
package com.mivilin.registre.core

import org.json.JSONObject

suspend fun fetchTerms(): JSONObject = Api.get("/auth/terms") as JSONObject
