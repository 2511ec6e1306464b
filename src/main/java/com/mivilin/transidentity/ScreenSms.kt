/*
 * Turns a raw mobile-money SMS into a Partial in which any field may be null. normalize collapses
 * whitespace and breaks the text before known labels. This lets extractKv, which anchors on line
 * starts, read "key: value" pairs. extract applies normalize and then unaccent, picks the network
 * and kind from fixed phrases, and fills each field from an ordered chain of fallbacks. parse only
 * normalizes and hands the rest to SmsParser.parse.
 */
package com.mivilin.transidentity

// Parses Moov and Orange mobile-money SMS (deposits, withdrawals and transfers)
// into a Partial.
object ScreenSms {

    data class Partial(
        val network: String?,    // 'moov' | 'orange' | null
        val kind: String?,       // 'deposit' | 'withdrawal' | null
        val phone: String?,
        val name: String?,
        val amount: Double?,
        val commission: Double?,
        val date: String?,
        val balance: Double?,
        val txId: String?,
    ) {
        /**
         * True once both a kind and an amount were found; every other field may still be null.
         */
        val hasCore get() = kind != null && amount != null
    }

    private val IGNORE_CASE = RegexOption.IGNORE_CASE

    // Normalise whitespace and split run-on SMS onto logical lines.
    fun normalize(text: String): String {
        val s = text.replace(Regex("\\s+"), " ").trim()
        // Puts a newline before each label that is followed by a colon, so "Montant: 5 000 Solde:
        // 12 000" becomes two lines. The second replace covers "Commission TTC", which the first
        // misses because TTC sits between the word and the colon.
        return s
            .replace(Regex("\\s+(?=(?:Montant|Commission|Date|Solde|TID|Num[ée]ro|Tax|Frais|Quotepart|Taxe)\\s*:)", IGNORE_CASE), "\n")
            .replace(Regex("\\s+(?=Commission\\s+TTC\\s*:)", IGNORE_CASE), "\n")
    }

    /**
     * Takes the first run of digits, drops the spaces and no-break spaces inside it, and turns a
     * comma into a point, so "5 000,50 F" gives 5000.5. Null or digit-free input gives null.
     */
    private fun num(s: String?): Double? {
        val t = s ?: return null
        val m = Regex("(\\d[\\d\\s\\u00a0]*(?:[.,]\\d+)?)").find(t) ?: return null
        return m.groupValues[1].replace(Regex("[\\s\\u00a0]"), "").replace(',', '.').toDoubleOrNull()
    }

    // Trimmed value of the first "key: value" line.
    private fun extractKv(s: String, k: String): String? =
        Regex("(?:^|\\n)\\s*$k\\s*:\\s*([^\\n]*)", IGNORE_CASE).find(s)?.groupValues?.get(1)?.trim()

    fun extract(raw: String): Partial {
        val s = unaccent(normalize(raw))
        // When both markers appear, Moov wins because the network choice tests isMoovMm before
        // isOrange.
        val isMoovMm = Regex("Depot d'argent reussi|Retrait effectu", IGNORE_CASE).containsMatchIn(s) ||
                Regex("\\bTID\\s*:", IGNORE_CASE).containsMatchIn(s)
        val isOrange = Regex("\\bTransfert\\b", IGNORE_CASE).containsMatchIn(s) ||
                Regex("\\bID\\s*:\\s*C[IO]", IGNORE_CASE).containsMatchIn(s)
        val network = if (isMoovMm) "moov" else if (isOrange) "orange" else null

        var kind: String? = null
        var phone: String? = null
        var name: String? = null
        val dep = Regex("Depot d'argent reussi pour\\s+(\\d{8,12})\\s+([^\\n]+)", IGNORE_CASE).find(s)
        if (dep != null) { kind = "deposit"; phone = dep.groupValues[1]; name = dep.groupValues[2].trim() }
        if (kind == null) {
            val wd = Regex("Retrait effectuee? avec succes pour\\s+([^\\n]+)", IGNORE_CASE).find(s)
            if (wd != null) { kind = "withdrawal"; name = wd.groupValues[1].trim() }
        }
        // For Orange, "Transfert recu" counts as a withdrawal and "Transfert de" as a deposit.
        // Phone and name come from a "du|au <8-12 digits>, <name>," fragment.
        if (kind == null && isOrange) {
            kind = if (Regex("Transfert\\s+re[cç]u", IGNORE_CASE).containsMatchIn(s)) "withdrawal"
            else if (Regex("Transfert\\s+de", IGNORE_CASE).containsMatchIn(s)) "deposit" else null
            val trf = Regex("\\b(?:du|au)\\s+(\\d{8,12})\\s*,\\s*([^,]+?)\\s*,", IGNORE_CASE).find(s)
            if (trf != null) { phone = trf.groupValues[1]; name = trf.groupValues[2].trim() }
        }
        // Falls back to the Numero line and keeps only its digits; a line with no digits leaves
        // phone null.
        if (phone == null) {
            val kvPhone = extractKv(s, "Numero")
            phone = kvPhone?.filter { it.isDigit() }?.ifEmpty { null }
        }

        // Pure Orange texts take the amount after "Transfert de"; any text matched as Moov reads
        // the Montant line instead.
        val amountStr = if (isOrange && !isMoovMm)
            Regex("Transfert(?:\\s+re[cç]u)?\\s+de\\s+([\\d.,]+)", IGNORE_CASE).find(s)?.groupValues?.get(1)
        else extractKv(s, "Montant")
        val amount = num(amountStr)

        // The TTC line wins when present, plain Commission comes next, and group 1 of
        // ORANGE_COMMISSION is the last resort.
        var commStr = extractKv(s, "Commission TTC")
        if (commStr == null) commStr = extractKv(s, "Commission")
        if (commStr == null) commStr = Regex(SmsParser.ORANGE_COMMISSION, IGNORE_CASE).find(s)?.groupValues?.get(1)
        val commission = num(commStr)

        // Keeps the first dd/mm/yyyy hh:mm:ss pair as a string joined by one space.
        val dm = Regex("(\\d{2}/\\d{2}/\\d{4})\\s+(\\d{2}:\\d{2}:\\d{2})").find(s)
        val date = dm?.let { "${it.groupValues[1]} ${it.groupValues[2]}" }

        var balStr = extractKv(s, "Solde")
        // If no line starts with Solde, the label is searched anywhere and only the digits, points
        // and commas after it are taken.
        if (balStr == null) balStr = Regex("Solde\\s*:\\s*([\\d.,]+)", IGNORE_CASE).find(s)?.groupValues?.get(1)
        val balance = num(balStr)

        // A TID is kept only if it has 6 to 20 letters or digits, and is then uppercased.
        // Otherwise an ID shaped CI or CO, six digits, a point, four digits, a point and more
        // digits is used.
        val txId = extractKv(s, "TID")?.takeIf { Regex("^[A-Z0-9]{6,20}$", IGNORE_CASE).matches(it) }?.uppercase()
            ?: Regex("\\bID\\s*:\\s*(C[IO]\\d{6}\\.\\d{4}\\.\\d+)", IGNORE_CASE).find(s)?.groupValues?.get(1)?.uppercase()

        return Partial(network, kind, phone, name, amount, commission, date, balance, txId)
    }

    // Normalises the text before handing it to SmsParser.
    fun parse(raw: String): SmsParser.Tx? = SmsParser.parse(normalize(raw), null)
}
