package com.mivilin.transidentity

import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Appels de l'écran de connexion. Après chacun, Session.stage dit où va le parcours :
 * "terms", "pwchange", "enroll2fa" ou "full".
 */
object TransApi {
    // Les conditions affichées : leur version est celle acceptée.
    private var terms: JSONObject? = null

    /** @return vrai quand le serveur demande le code de double authentification. */
    suspend fun login(user: String, pass: String, totp: String?): Boolean = withContext(Dispatchers.IO) {
        try { signIn(user, pass, totp ?: ""); false } catch (e: Api.ApiError) {
            if (e.code != "totp_required") throw e
            // The flow stays on the login form, now with the code field.
            Session.stage = "login"
            true
        }
    }

    suspend fun changePassword(newPass: String) = withContext(Dispatchers.IO) {
        Session.stage = Api.post("/auth/change-password", JSONObject().put("new_password", newPass)).getString("stage")
    }

    suspend fun legalTerms(): JSONObject = withContext(Dispatchers.IO) { fetchTerms().also { terms = it } }

    suspend fun acceptLegal() = withContext(Dispatchers.IO) {
        Session.stage = submitTerms(terms).getString("stage")
    }

    suspend fun totpEnrollStart(): String = withContext(Dispatchers.IO) { fetchTotpSecret() }

    suspend fun totpEnrollConfirm(code: String) = withContext(Dispatchers.IO) { enroll2fa(code) }
}
