package com.mivilin.transidentity

/**
 * Répartition fine du cash par pièces et billets.
 * Clé = valeur de la coupure (ex. "b10000" = billet 10000, "c500" = pièce 500).
 */
object Cash {
    /** Coupure : clé stockée, valeur en F, et si c'est une pièce (métal). */
    data class Denom(val key: String, val value: Int, val coin: Boolean)

    val NOTES = listOf(
        Denom("b10000", 10000, false), Denom("b5000", 5000, false),
        Denom("b2000", 2000, false), Denom("b1000", 1000, false), Denom("b500", 500, false),
    )
    val COINS = listOf(
        Denom("c500", 500, true), Denom("c250", 250, true), Denom("c200", 200, true),
        Denom("c100", 100, true), Denom("c50", 50, true), Denom("c25", 25, true),
        Denom("c10", 10, true), Denom("c5", 5, true), Denom("c1", 1, true),
    )
    /**
     * Notes come before coins and each list runs from high to low; suggest depends on this order,
     * so 500 is given as a note rather than a coin.
     */
    val ALL = NOTES + COINS

    /** Total en F d'un détail par coupures {clé → quantité}. */
    fun total(m: Map<String, Int>): Long = ALL.sumOf { (m[it.key] ?: 0).toLong() * it.value }

    /** Sérialise le détail en JSON (uniquement > 0). */
    fun toJson(m: Map<String, Int>): org.json.JSONObject? {
        val o = org.json.JSONObject()
        ALL.forEach { d -> val n = m[d.key] ?: 0; if (n > 0) o.put(d.key, n) }
        // Returns null rather than an empty object when no quantity is positive.
        return if (o.length() == 0) null else o
    }

    /** Lit un JSON vers une mutable map. */
    fun fromJson(j: org.json.JSONObject?, into: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>) {
        // Cleared first so coupures missing from the JSON do not keep old counts; null leaves the
        // map empty.
        into.clear()
        if (j == null) return
        ALL.forEach { d -> val n = j.optInt(d.key, 0); if (n > 0) into[d.key] = n }
    }

    /** Décomposition gloutonne pour une somme donnée → suggestion des coupures. */
    fun suggest(amount: Long): Map<String, Int> {
        var rest = amount
        val out = linkedMapOf<String, Int>()
        for (d in ALL) {
            // Example: 12750 gives b10000×1, b2000×1, b500×1, c250×1. Because c1 exists, any
            // positive amount ends with rest 0; zero or negative gives an empty map.
            if (rest >= d.value) { val q = (rest / d.value).toInt(); out[d.key] = q; rest -= q.toLong() * d.value }
        }
        return out
    }

    fun label(d: Denom): String {
        // French grouping uses no-break spaces; they are replaced with plain spaces, e.g. "10 000
        // F".
        val v = String.format(java.util.Locale.FRANCE, "%,d", d.value).replace('\u202F', ' ').replace('\u00A0', ' ')
        return "$v F"
    }

    /** Description lisible d'un détail: "3 × 1 000 F, 2 × 200 F" */
    fun describe(j: org.json.JSONObject?): String {
        if (j == null) return ""
        return ALL.filter { j.optInt(it.key, 0) > 0 }.joinToString(", ") { "${j.optInt(it.key)} × ${label(it)}" }
    }
}
