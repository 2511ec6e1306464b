package com.mivilin.registre.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * Session de l'utilisateur, gardée dans les préférences de l'appli : jeton, étape de connexion,
 * identité, et de petites valeurs texte par clé (dossier de sauvegarde, dates, caches…).
 * init doit être appelé avant tout accès.
 */
object Session {
    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences("registre_session", Context.MODE_PRIVATE)
    }

    /** Vrai quand le serveur a refusé le jeton (401) ou après une déconnexion. */
    val expired = mutableStateOf(false)

    var token: String?
        get() = sp.getString("token", null); set(v) = sp.edit().putString("token", v).apply()
    var stage: String?
        get() = sp.getString("stage", null); @JvmName("putStage") set(v) = sp.edit().putString("stage", v).apply()
    var name: String?
        get() = sp.getString("name", null); set(v) = sp.edit().putString("name", v).apply()
    var role: String?
        get() = sp.getString("role", null); set(v) = sp.edit().putString("role", v).apply()
    var username: String?
        get() = sp.getString("username", null); set(v) = sp.edit().putString("username", v).apply()
    var termsAccepted: Boolean
        get() = sp.getBoolean("terms_accepted", false); set(v) = sp.edit().putBoolean("terms_accepted", v).apply()
    var mustChangePassword: Boolean
        get() = sp.getBoolean("must_change_password", false); set(v) = sp.edit().putBoolean("must_change_password", v).apply()
    var totpEnrolled: Boolean
        get() = sp.getBoolean("totp_enrolled", false); set(v) = sp.edit().putBoolean("totp_enrolled", v).apply()

    fun setStage(s: String?) { stage = s }

    // Valeurs libres, par clé ; null efface la clé.
    fun str(key: String): String? = sp.getString("s_$key", null)
    fun putStr(key: String, v: String?) = sp.edit().putString("s_$key", v).apply()

    /** Garde le nom d'utilisateur (pré-rempli au prochain login) et oublie le reste de l'authentification. */
    fun clearAuth() {
        sp.edit().remove("token").remove("stage").remove("name").remove("role").apply()
    }

    /** Réponse de /auth/login : jeton, étape, identité et les trois verrous du compte. */
    fun saveLogin(r: JSONObject) {
        token = r.getString("token")
        stage = r.optString("stage")
        name = r.optString("name")
        role = r.optString("role")
        username = r.optString("username").ifEmpty { null }
        termsAccepted = r.optBoolean("terms_accepted")
        mustChangePassword = r.optBoolean("must_change_password")
        totpEnrolled = r.optBoolean("totp_enrolled")
        expired.value = false
    }
}
