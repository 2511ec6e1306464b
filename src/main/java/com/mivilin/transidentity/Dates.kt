/*
 * Finds day/month/year dates in free text, checks them against the calendar and renders them as
 * zero-padded DD/MM/YYYY; isValid, toMillis and year accept only that form.
 */
package com.mivilin.transidentity

import java.util.Calendar
import java.util.Locale

// Utilitaires de date JJ/MM/AAAA (validation calendaire stricte).

object Dates {

    fun valid(d: Int, mo: Int, y: Int): Boolean {
        if (y < 1900 || y > 2100 || mo < 1 || mo > 12 || d < 1) return false
        // February has 29 days in Gregorian leap years: 2000 is one, 1900 and 2100 are not.
        val dim = intArrayOf(31, if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) 29 else 28,
            31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        return d <= dim[mo - 1]
    }

    /** Première date trouvée dans le texte → JJ/MM/AAAA si elle est valide, sinon null. */
    fun normalize(s: String): String? {
        val m = DATE_PATTERN.find(s) ?: return null
        val d = m.groupValues[1].toInt(); val mo = m.groupValues[2].toInt(); val y = m.groupValues[3].toInt()
        // A date such as 31.04.2024 gives null, since April has 30 days.
        return if (valid(d, mo, y)) "%02d/%02d/%04d".format(Locale.US, d, mo, y) else null
    }

    /** Toutes les dates valides d'un texte, dans l'ordre, dédoublonnées. */
    fun allIn(text: String): List<String> =
        DATE_PATTERN.findAll(text).mapNotNull { normalize(it.value) }.distinct().toList()

    /**
     * Lookarounds reject digit runs that are too long, so 123/04/2024 yields nothing; separators
     * may be a slash, dot, dash or whitespace.
     */
    private val DATE_PATTERN = Regex("(?<!\\d)(\\d{1,2})\\s*[/.\\-\\s]\\s*(\\d{1,2})\\s*[/.\\-\\s]\\s*(\\d{4})(?!\\d)")

    fun isValid(s: String): Boolean {
        val m = Regex("^(\\d{2})/(\\d{2})/(\\d{4})$").find(s.trim()) ?: return false
        return valid(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }

    fun toMillis(s: String): Long? {
        if (!isValid(s)) return null
        val (d, mo, y) = s.trim().split("/")
        val cal = Calendar.getInstance()
        cal.clear()
        // Calendar months are zero-based; clear() beforehand leaves the time at local midnight.
        cal.set(y.toInt(), mo.toInt() - 1, d.toInt())
        return cal.timeInMillis
    }

    fun year(s: String): Int? = if (isValid(s)) s.trim().takeLast(4).toInt() else null
}
