/*
 * Turns the text of mobile-money confirmation SMS into a Tx record for two networks. parse picks
 * the network from the sender through senderNetwork, or, when there is no sender, from markers in
 * the body. It then hands the body to parseOrange or parseMoov, which return null whenever a
 * required field is missing. Orange messages are read by regex from one whitespace-collapsed
 * string, while Moov messages are read line by line as "label: value" pairs. nameMatch is a
 * separate loose comparison of two names by their tokens.
 */
package com.mivilin.transidentity

import java.text.Normalizer

/**
 * Parse les SMS de confirmation Orange Money & Moov Money.
 * Usage : unaccent · parseOrange · parseMoov · senderNetwork · parse · nameMatch.
 */
object SmsParser {

    /**
     * One parsed transaction. Optional amounts stay null when the SMS lacks them, and flags
     * collects non-fatal anomalies such as "kind_mismatch", "no_date" or "no_sender".
     */
    data class Tx(
        val network: String,
        val kind: String,              // "withdrawal" | "deposit"
        val amount: Double,
        val fee: Double?,
        val commission: Double?,
        val tax: Double?,
        val agentBalance: Double?,
        val txId: String,
        val txTime: String?,           // "YYYY-MM-DD HH:MM:SS"
        val cpPhone: String?,
        val smsName: String?,
        val flags: List<String>,
    )

    /**
     * Keys are the canonical sender form built by senderNetwork, letters only and upper case, so
     * "Orange Money" maps to "orange".
     */
    private val SENDERS = mapOf("ORANGEMONEY" to "orange", "MOOVMONEY" to "moov")
    private val I = RegexOption.IGNORE_CASE

    // Orange commission: a Quotepart not preceded by "Taxe" (that one is the tax). ScreenSms reads it too.
    internal const val ORANGE_COMMISSION = "(?<!Taxe\\s{1,9})Quotepart\\s*:\\s*([\\d.,]+)"

    /**
     * NFD splits accented letters into a base letter plus combining marks, which are then dropped,
     * so "Dépôt" becomes "Depot". The Moov headline regexes and the name tokens rely on this.
     */
    fun unaccent(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    /**
     * Orange uses commas as thousands separators, so "1,500.50" reads as 1500.5. Null or
     * unparsable text gives null.
     */
    private fun orangeNum(s: String?): Double? = s?.replace(",", "")?.toDoubleOrNull()

    /**
     * Moov numbers may use spaces or non-breaking spaces for thousands and a comma as the decimal
     * mark. The first digit run in "1 500,5 FCFA" becomes 1500.5.
     */
    private fun moovNum(s: String?): Double? {
        if (s == null) return null
        val m = Regex("(\\d[\\d\\s\\u00a0]*(?:[.,]\\d+)?)").find(s) ?: return null
        return m.groupValues[1].replace(Regex("[\\s\\u00a0]"), "").replace(',', '.').toDoubleOrNull()
    }

    /** Orange Money. */
    fun parseOrange(text: String): Tx? {
        // Collapsing all whitespace lets the regexes below ignore line breaks.
        val t = text.replace(Regex("\\s+"), " ").trim()

        // The ID carries the type and a timestamp: "CO250131.1422.7" gives prefix CO, date
        // 25-01-31, time 14:22 and a trailing sequence. Without an ID the SMS is rejected.
        val head = Regex("\\bID\\s*:\\s*(C[IO])(\\d{2})(\\d{2})(\\d{2})\\.(\\d{2})(\\d{2})\\.(\\d+)", I).find(t) ?: return null
        val prefix = head.groupValues[1].uppercase()
        val txId = prefix + head.groupValues[2] + head.groupValues[3] + head.groupValues[4] +
            "." + head.groupValues[5] + head.groupValues[6] + "." + head.groupValues[7]
        // The ID prefix alone decides the kind: CO is a withdrawal and CI is a deposit.
        val expected = if (prefix == "CO") "withdrawal" else "deposit"

        val flags = mutableListOf<String>()
        var kw: String? = null
        // The wording only raises flags. No recognised phrase gives "kind_text_unknown", and a
        // phrase that disagrees with the prefix gives "kind_mismatch"; the kind from the ID is
        // kept either way.
        when {
            Regex("Transfert\\s+re[cç]u", I).containsMatchIn(t) -> kw = "withdrawal"
            // The ^ anchor means "Transfert de" counts only when it opens the collapsed text.
            Regex("^Transfert\\s+de\\b", I).containsMatchIn(t) -> kw = "deposit"
        }
        when {
            kw == null -> flags += "kind_text_unknown"
            kw != expected -> flags += "kind_mismatch"
        }

        // The amount and the counterparty are both required. The counterparty is "du" or "au", an
        // 8 to 12 digit phone, then a name ending at the next comma.
        val m = Regex("Transfert(?:\\s+re[cç]u)?\\s+de\\s+([\\d.,]+)\\s*FCFA", I).find(t) ?: return null
        val counter = Regex("\\b(?:du|au)\\s+(\\d{8,12})\\s*,\\s*([^,]+?)\\s*,", I).find(t) ?: return null

        val amount = orangeNum(m.groupValues[1]) ?: return null
        val taxQuotepart = parseOrangeNum(t, "Taxe\\s+Quotepart\\s*:\\s*([\\d.,]+)")
        val taxe = parseOrangeNum(t, "Taxe\\s*:\\s*([\\d.,]+)")
        val fee = parseOrangeNum(t, "Frais\\s*:\\s*([\\d.,]+)")
        val commission = parseOrangeNum(t, ORANGE_COMMISSION)
        // "Taxe Quotepart" is preferred over a plain "Taxe" value when both appear.
        val tax = taxQuotepart ?: taxe
        val agentBalance = parseOrangeNum(t, "Solde\\s*:\\s*([\\d.,]+)")

        // The ID has a two-digit year and no seconds, so the example above becomes "2025-01-31
        // 14:22:00".
        val txTime = "20" + head.groupValues[2] + "-" + head.groupValues[3] + "-" + head.groupValues[4] +
            " " + head.groupValues[5] + ":" + head.groupValues[6] + ":00"

        return Tx(
            "orange", expected, amount, fee, commission, tax,
            agentBalance, txId, txTime, counter.groupValues[1], counter.groupValues[2].trim(), flags,
        )
    }

    private fun parseOrangeNum(t: String, re: String): Double? =
        Regex(re, I).find(t)?.groupValues?.get(1)?.let { orangeNum(it) }

    /** Moov Money. */
    fun parseMoov(text: String): Tx? {
        // Carriage returns and blank lines are dropped. The first remaining line is the headline,
        // and the rest are fields.
        val lines = text.replace("\r", "").split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        val first = unaccent(lines[0])

        val fields = HashMap<String, String>()
        for (ln in lines.drop(1)) {
            // The lazy label stops at the first colon, so values such as "12:30:00" keep their
            // later colons. Labels are unaccented and lowercased, and a repeated label keeps its
            // last value.
            val mm = Regex("^([^:]+?)\\s*:\\s*(.*)$").find(ln) ?: continue
            fields[unaccent(mm.groupValues[1]).lowercase()] = mm.groupValues[2].trim()
        }

        var kind: String? = null
        var counterPhone: String? = null
        var counterName: String? = null
        // Deposit headlines carry both phone and name. Withdrawal headlines carry only the name,
        // so the phone is the digits of the "numero" field, or null when there are none.
        Regex("^Depot d'argent reussi pour\\s+(\\d{8,12})\\s+(.+)$", I).find(first)?.let {
            kind = "deposit"; counterPhone = it.groupValues[1]; counterName = it.groupValues[2].trim()
        }
        if (kind == null) {
            Regex("^Retrait effectuee avec succes pour\\s+(.+)$", I).find(first)?.let {
                kind = "withdrawal"; counterName = it.groupValues[1].trim()
                val d = (fields["numero"] ?: "").filter { c -> c.isDigit() }
                counterPhone = d.ifEmpty { null }
            }
        }
        if (kind == null) return null

        // A missing or malformed TID, or an unreadable amount, rejects the message.
        val tid = fields["tid"] ?: return null
        if (!Regex("^[A-Z0-9]{6,20}$", I).matches(tid)) return null
        val amount = moovNum(fields["montant"]) ?: return null

        // "31/01/2025 14:22:05" is reordered to "2025-01-31 14:22:05". Without a match, txTime is
        // null and "no_date" is flagged.
        val md = Regex("(\\d{2})/(\\d{2})/(\\d{4})\\s+(\\d{2}):(\\d{2}):(\\d{2})").find(fields["date"] ?: "")
        val txTime = if (md != null) {
            val g = md.groupValues
            g[3] + "-" + g[2] + "-" + g[1] + " " + g[4] + ":" + g[5] + ":" + g[6]
        } else null

        // TVA is searched in the raw text and preferred over a "tax" field. The fee is always null
        // for Moov.
        val tvaRaw = Regex("TVA\\s*:\\s*([\\d\\s.,]+)", I).find(text)?.groupValues?.get(1)
        return Tx(
            "moov", kind!!, amount, null,
            moovNum(fields["commission ttc"] ?: fields["commission"]),
            moovNum(tvaRaw ?: fields["tax"]),
            moovNum(fields["solde"]), tid.uppercase(), txTime, counterPhone, counterName,
            if (md != null) emptyList() else listOf("no_date"),
        )
    }

    /** Familles de senders reconnus : { SENDER_CANON: network }. */
    fun senderNetwork(sender: String?): String? {
        if (sender == null) return null
        // Accents, case, spaces and punctuation are ignored, so "Moov-Money" gives "moov". Unknown
        // senders give null.
        val key = unaccent(sender).uppercase().replace(Regex("[^A-Z]"), "")
        return SENDERS[key]
    }

    /** Dispatcheur unifié. sender=null : réseau déduit du corps, flag no_sender. */
    fun parse(body: String, sender: String?): Tx? {
        val noSender: Boolean
        val network = if (sender != null) {
            noSender = false
            // A sender that is present but unrecognised rejects the SMS instead of falling back to
            // detection from the body.
            senderNetwork(sender) ?: return null
        } else {
            noSender = true
            when {
                // A "TID:" label means Moov, and it is checked before the Orange ID pattern.
                Regex("\\bTID\\s*:", I).containsMatchIn(body) -> "moov"
                Regex("\\bID\\s*:\\s*C[IO]\\d{6}", I).containsMatchIn(body) -> "orange"
                else -> return null
            }
        }
        val tx = (if (network == "orange") parseOrange(body) else parseMoov(body)) ?: return null
        return if (noSender) tx.copy(flags = tx.flags + "no_sender") else tx
    }

    /** Normalise un nom pour comparaison faible : unaccent, UPPER, tokens ≥ 2 car. */
    private fun nameMatchTokens(name: String?): Set<String> {
        val s = unaccent(name ?: "").uppercase()
        // Only runs of letters and digits with at least two characters count, so an initial like
        // "K." is ignored.
        return s.split(Regex("[^A-Z0-9]+")).filter { it.length >= 2 }.toSet()
    }

    /** Comparaison faible par tokens. Un nom sans token = unknown. */
    fun nameMatch(a: String?, b: String?): String {
        val tokensA = nameMatchTokens(a)
        val tokensB = nameMatchTokens(b)
        if (tokensA.isEmpty() || tokensB.isEmpty()) return "unknown"
        val inter = tokensA.intersect(tokensB)
        // The ratio is taken against the smaller set. "KONE Awa" against "Awa KONE Mariam" shares
        // 2 of min(2, 3) tokens, giving 1.0 and "same". Half overlap is enough.
        val ratio = inter.size.toDouble() / minOf(tokensA.size, tokensB.size)
        return if (ratio >= 0.5) "same" else "different"
    }
}
