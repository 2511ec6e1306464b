package com.mivilin.transidentity

import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import org.json.JSONObject

/**
 * Modèles USSD par opérateur, avec les préfixes de numéros associés.
 * Une config en cache ou venue du serveur remplace les valeurs par défaut ;
 * un modèle n'est retenu que s'il contient {num} et {amt}.
 */
class UssdConfig(
    val templates: Map<String, String>,   // orange|moov -> "*144*2*{num}*{amt}#"
    val prefixes: Map<String, List<String>>       // orange|moov -> [05, 06, ...]
) {
    fun template(net: String): String? = templates[net]

    companion object {
        private val DEFAULT = UssdConfig(
            mapOf(
                "orange" to "*144*2*{num}*{amt}#",
                "moov" to "*555*1*{num}*{amt}#"
            ),
            mapOf(
                "orange" to listOf("05", "06", "07", "54", "57"),
                "moov" to listOf("01", "02", "03", "50", "51")
            )
        )

        /** Charge la dernière config connue (cache), sinon les valeurs par défaut. */
        fun load(): UssdConfig {
            try {
                val cached = Session.str("ussd_cfg")
                if (cached != null) return parse(JSONObject(cached))
            } catch (_: Exception) { }
            return DEFAULT
        }

        /**
         * Any failure, including a response that is not a JSON object, falls back to the cached or
         * default config.
         */
        fun refresh(): UssdConfig = try {
            val j = Api.get("/config/ussd") as JSONObject
            Session.putStr("ussd_cfg", j.toString())
            parse(j)
        } catch (_: Exception) {
            load()
        }

        private fun parse(j: JSONObject): UssdConfig {
            val tmpl = j.optJSONObject("templates")
            val pref = j.optJSONObject("prefixes")
            // Start from the defaults, so a network absent from the response keeps its default
            // template and prefixes.
            val t = DEFAULT.templates.toMutableMap()
            val p = DEFAULT.prefixes.toMutableMap()
            for (net in listOf("orange", "moov")) {
                // optString gives an empty string for a missing key, which fails the placeholder
                // check and keeps the default.
                tmpl?.optString(net)?.takeIf { it.contains("{num}") && it.contains("{amt}") }?.let { t[net] = it }
                // Prefixes replace the default list wholesale and are not checked; an empty array
                // leaves an empty list.
                pref?.optJSONArray(net)?.let { arr -> p[net] = List(arr.length()) { arr.getString(it) } }
            }
            return UssdConfig(t, p)
        }
    }
}
