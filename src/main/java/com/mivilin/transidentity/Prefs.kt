package com.mivilin.transidentity

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Every property reads sp, so init must run first or access throws.
 */
object Prefs {
    private lateinit var sp: SharedPreferences
    fun init(c: Context) {
        // Only the first call opens the file; the application context keeps no Activity alive.
        if (!::sp.isInitialized) sp = c.applicationContext.getSharedPreferences("trans_prefs", Context.MODE_PRIVATE)
    }

    // ── Lecture des SMS — interrupteur maître ──
    var smsReader: Boolean
        get() = sp.getBoolean("sms_reader", true)
        set(v) = sp.edit().putBoolean("sms_reader", v).apply()

    // ── Annonce vocale ──
    var voice: Boolean
        get() = sp.getBoolean("voice", false)
        set(v) = sp.edit().putBoolean("voice", v).apply()
    /** "female" or "male": the voice the engine picks where it offers one. */
    var voiceGender: String
        get() = sp.getString("voice_gender", "female") ?: "female"; set(v) = sp.edit().putString("voice_gender", v).apply()
    /** Speech rate, 1 = normal; the screen offers 0.6 to 1.5. */
    var voiceSpeed: Float
        get() = sp.getFloat("voice_speed", 1f); set(v) = sp.edit().putFloat("voice_speed", v).apply()

    // ── Sécurité & alertes fines ──
    var allowScreenshots: Boolean
        get() = sp.getBoolean("allow_shots", false); set(v) = sp.edit().putBoolean("allow_shots", v).apply()
    var notifyDeposit: Boolean
        get() = sp.getBoolean("notify_deposit", true); set(v) = sp.edit().putBoolean("notify_deposit", v).apply()
    var notifyWithdrawal: Boolean
        get() = sp.getBoolean("notify_withdrawal", true); set(v) = sp.edit().putBoolean("notify_withdrawal", v).apply()
    var voiceDeposit: Boolean
        get() = sp.getBoolean("voice_deposit", true); set(v) = sp.edit().putBoolean("voice_deposit", v).apply()
    var voiceWithdrawal: Boolean
        get() = sp.getBoolean("voice_withdrawal", true); set(v) = sp.edit().putBoolean("voice_withdrawal", v).apply()

    // ── Règles horaires & heuristique des gros montants ──
    var quietOn: Boolean get() = sp.getBoolean("quiet_on", false); set(v) = sp.edit().putBoolean("quiet_on", v).apply()
    /**
     * Minutes since midnight: 22 * 60 = 1320 means 22:00, and 6 * 60 = 360 means 06:00.
     */
    var quietFrom: Int get() = sp.getInt("quiet_from", 22 * 60); set(v) = sp.edit().putInt("quiet_from", v).apply()   // min/jour, défaut 22h00
    var quietTo: Int get() = sp.getInt("quiet_to", 6 * 60); set(v) = sp.edit().putInt("quiet_to", v).apply()          // défaut 06h00
    var bigAlert: Long get() = sp.getLong("big_alert", 0L); set(v) = sp.edit().putLong("big_alert", v).apply()

    // ── Résumé quotidien (défaut 20h) ──
    var dailySummary: Boolean
        get() = sp.getBoolean("daily_summary", false); set(v) = sp.edit().putBoolean("daily_summary", v).apply()
    var summaryHour: Int get() = sp.getInt("summary_hour", 20); set(v) = sp.edit().putInt("summary_hour", v).apply()

    // ── Action rapide dans la notification ──
    var quickNotif: Boolean
        get() = sp.getBoolean("quick_notif", false); set(v) = sp.edit().putBoolean("quick_notif", v).apply()

    // ── Personnalisation de l'alerte par type × opérateur ──
    /**
     * vibration is "off", "short", "long" or "double"; say is the phrase read aloud, empty for
     * ruleDefaultSay.
     */
    data class Rule(val notify: Boolean = true, val sound: String = "", val vibration: String = "short", val voice: Boolean = true, val say: String = "", val ver: Int = 1)

    /**
     * Phrase of a rule left empty, for example "Dépôt reçu par Orange Money. Montant : {montant}."
     * ({montant} already ends with "francs").
     */
    fun ruleDefaultSay(kind: String, net: String): String =
        "${if (kind == "deposit") "Dépôt reçu" else "Retrait effectué"} par ${Voice.networkSpoken(net)}. Montant : {montant}."

    /** The phrase with its placeholders filled from the record; an empty phrase gives the default one. */
    fun renderTemplate(text: String, r: JSONObject): String =
        Alerts.render(text.ifBlank { ruleDefaultSay(r.optString("kind"), r.optString("network")) }, Alerts.values(r))

    /**
     * For example, net "A" and kind "deposit" give the key "A_deposit".
     */
    private fun ruleKey(kind: String, net: String) = "${net}_$kind"

    /**
     * A missing entry or unreadable stored JSON both fall back to the default Rule.
     */
    fun rule(kind: String, net: String): Rule = try {
        val o = JSONObject(sp.getString("rules", "{}") ?: "{}").optJSONObject(ruleKey(kind, net))
        if (o == null) Rule() else Rule(o.optBoolean("notify", true), o.optString("sound", ""), o.optString("vibrate", "short"),
            o.optBoolean("voice", true), o.optString("text", ""), o.optInt("ver", 1))
    } catch (_: Exception) { Rule() }

    /**
     * This rewrites the whole "rules" object; if the stored JSON cannot be parsed, every other
     * rule is dropped.
     */
    fun saveRule(kind: String, net: String, r: Rule) {
        val all = try { JSONObject(sp.getString("rules", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        all.put(ruleKey(kind, net), JSONObject().put("notify", r.notify).put("sound", r.sound).put("vibrate", r.vibration)
            .put("voice", r.voice).put("text", r.say).put("ver", r.ver))
        sp.edit().putString("rules", all.toString()).apply()
    }

}
