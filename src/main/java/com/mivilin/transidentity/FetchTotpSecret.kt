/*
 * Requests two-factor setup and returns the secret string from its response.
 */
package com.mivilin.transidentity

import com.mivilin.registre.core.Api

internal suspend fun fetchTotpSecret(): String {
    return Api.post("/auth/2fa/setup").getString("secret")
}
