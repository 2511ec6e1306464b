/*
 * Converts epoch milliseconds to and from UTC "yyyy-MM-dd HH:mm:ss" strings, and computes day and
 * month boundaries and French day labels in the phone's default time zone. The SQL formatter is
 * held per thread because SimpleDateFormat is not thread-safe, while each boundary helper builds a
 * fresh Calendar.
 */
package com.mivilin.transidentity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Utilitaires temps (UTC, "début de jour" en heure locale du téléphone). */
object TimeUtil {
    private val sql = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    fun parseSql(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        // A 'T' separator becomes a space and only the first 19 characters, the pattern's length,
        // are parsed; blank input or any parse failure yields null.
        return try { sql.get().parse(s.replace('T', ' ').take(19))?.time } catch (_: Exception) { null }
    }

    fun toSql(ms: Long): String = sql.get().format(Date(ms))

    /**
     * The result is local midnight, not UTC midnight, so it shifts with the phone's zone setting.
     */
    fun startOfDay(ms: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun addDays(ms: Long, n: Int): Long {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // Calendar rolls over month and year ends and keeps the local clock time across
        // daylight-saving changes, which adding n × 86,400,000 ms would not.
        c.add(Calendar.DAY_OF_YEAR, n)
        return c.timeInMillis
    }

    /**
     * Moving to midnight on day 1 before adding months means plusMonths = -1 yields the first day
     * of the previous month, with no end-of-month clamping.
     */
    fun startOfMonth(ms: Long, plusMonths: Int = 0): Long {
        val c = Calendar.getInstance().apply { timeInMillis = startOfDay(ms) }
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.add(Calendar.MONTH, plusMonths)
        return c.timeInMillis
    }

    /**
     * Both sides are compared as local midnights, so any time today maps to "Aujourd'hui"; older
     * days get the capitalized French weekday and month.
     */
    fun dayLabel(ms: Long): String {
        val today = startOfDay(System.currentTimeMillis())
        val d = startOfDay(ms)
        return when (d) {
            today -> "Aujourd'hui"
            addDays(today, -1) -> "Hier"
            else -> SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(Date(ms))
                .replaceFirstChar { it.uppercase() }
        }
    }
}
