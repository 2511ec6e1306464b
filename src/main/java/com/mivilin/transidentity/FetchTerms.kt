/*
 * Gets the terms; a non-object response throws ClassCastException at the cast.
 */
package com.mivilin.transidentity

import com.mivilin.registre.core.Api
import org.json.JSONObject

internal suspend fun fetchTerms(): JSONObject {
    return Api.get("/auth/terms") as JSONObject
}
