package com.mivilin.transidentity

import org.json.JSONObject

/** Réseau probable d'un numéro client : d'abord vos opérations passées, sinon le préfixe. */
object NetHint {
    /**
     * Digits only, without the 226 country code: "+226 70 12 34 56" gives "70123456". Anything
     * that is not then 8 digits gives null.
     */
    fun norm(phone: String): String? {
        val d = phone.filter { it.isDigit() }
        val n = when {
            d.length == 13 && d.startsWith("00226") -> d.drop(5)
            d.length == 11 && d.startsWith("226") -> d.drop(3)
            else -> d
        }
        return n.takeIf { it.length == 8 }
    }

    /**
     * First is the network key, second the reason shown in brackets. The newest record with the
     * same number wins; otherwise the first network whose prefix list holds the first two digits.
     */
    fun guessFromRecords(records: List<JSONObject>, num8: String, cfg: UssdConfig): Pair<String, String>? {
        records.firstOrNull { norm(it.optString("cp_phone")) == num8 && it.optString("network").isNotEmpty() }
            ?.let { return it.getString("network") to "d'après vos opérations" }
        val p = num8.take(2)
        return cfg.prefixes.entries.firstOrNull { p in it.value }?.let { it.key to "préfixe $p" }
    }
}
