package com.mivilin.registre.core

/**
 * Starts two-factor setup and returns only the reply's "secret" field.
 */
suspend fun fetchTwoFactorSecret(): String =
    Api.post("/auth/2fa/setup").getString("secret")
