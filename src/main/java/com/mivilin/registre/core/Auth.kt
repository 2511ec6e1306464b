/*
 * Wraps the auth endpoints of Api and copies their replies into Session. After login, later Api
 * requests carry the stored token. logout clears local state even when the server call fails.
 */
package com.mivilin.registre.core

import org.json.JSONObject

/** Authentification + étape “mot de passe provisoire / TOTP requis”. */
object Auth {
    /** @return l'étape de connexion renvoyée par le serveur */
    fun login(username: String, password: String, totp: String?): String {
        // The username is trimmed here and stored in lowercase below.
        val body = JSONObject().put("username", username.trim())
            .put("password", password).put("app", Api.appId)
        // A blank TOTP is left out of the request.
        if (!totp.isNullOrBlank()) body.put("totp", totp.trim())
        val r = Api.post("/auth/login", body)
        // getString throws when token or stage is missing, while optString gives an empty name or
        // role.
        Session.token = r.getString("token")
        Session.stage = r.getString("stage")
        Session.name = r.optString("name")
        Session.role = r.optString("role")
        Session.username = username.trim().lowercase()
        // Clears the flag that Api raises on a 401.
        Session.expired.value = false
        return r.getString("stage")
    }

    fun changePassword(old: String, new: String): String {
        val r = Api.post("/auth/change-password",
            JSONObject().put("old_password", old).put("new_password", new))
        Session.stage = r.getString("stage")
        return r.getString("stage")
    }

    /**
     * The cast throws if the server answers with an array.
     */
    fun me() = Api.get("/auth/me") as JSONObject

    fun logout() {
        // Errors are ignored, so Session.clearAuth always runs.
        try { Api.post("/auth/logout") } catch (_: Exception) {}
        Session.clearAuth()
    }
}
