/*
 * Formats money, times and initials for display, and aggregates JSON transaction records into
 * totals, period slices, chart bars, search matches and per-client groups. Every time-based step
 * uses recMillis, which takes the parsed tx_time and falls back to created. inPeriod and chartBars
 * both use half-open ranges where from is included and to is excluded. chartBars reuses totals for
 * each slot, and clientsOf groups records by clientKey, then sorts the groups by their latest
 * record time.
 */
package com.mivilin.transidentity

import android.content.Context
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats with French digit grouping and no decimals, then turns narrow and regular non-breaking
 * spaces into plain spaces, so 1234567.4 becomes "1 234 567 F".
 */
fun money(v: Double): String {
    val s = "%,.0f".format(Locale.FRANCE, v)
    return s.replace('\u202F', ' ').replace('\u00A0', ' ') + " F"
}

fun money(v: Long): String = money(v.toDouble())

fun fmtTime(ms: Long): String =
    SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date(ms))

fun hasPerm(ctx: Context, p: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, p) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

@JvmName("hasPermOf") fun Context.hasPerm(p: String): Boolean = hasPerm(this, p)

/** Tous les enregistrements comptent dans les montants. */
fun counted(r: JSONObject): Boolean = true

/** Instant d'un enregistrement (date de la transaction, repli : création). */
fun recMillis(r: JSONObject): Long =
    TimeUtil.parseSql(r.optString("tx_time")) ?: r.optLong("created")

/**
 * Only kind "deposit" adds to the deposit side; any other or missing kind is counted as a
 * withdrawal. A NaN commission adds zero.
 */
fun totals(list: List<JSONObject>): Totals {
    var dep = 0.0; var wd = 0.0; var depN = 0; var wdN = 0; var comm = 0.0
    for (r in list) {
        if (!counted(r)) continue
        val a = r.optDouble("amount", 0.0)
        if (r.optString("kind") == "deposit") { dep += a; depN++ } else { wd += a; wdN++ }
        comm += r.optDouble("commission", 0.0).takeIf { !it.isNaN() } ?: 0.0
    }
    return Totals(dep, depN, wd, wdN, comm)
}

/**
 * The end bound is excluded, so a record stamped exactly at to falls outside this period.
 */
fun inPeriod(list: List<JSONObject>, p: Period): List<JSONObject> {
    val (from, to) = p.range()
    return list.filter { val m = recMillis(it); m >= from && m < to }
}

// ── Graphique (par période) ──────────────────────────────────────────────────

/**
 * Barres du graphique adaptées à la période :
 *  - « Aujourd'hui », « Hier » et « 7 jours » : les 7 derniers jours, un jour par barre
 *  - « Ce mois » et « Mois dernier » : un jour par barre
 *  - « Tout » : les 6 derniers mois
 */
fun chartBars(all: List<JSONObject>, p: Period, now: Long = System.currentTimeMillis()): List<Bar> {
    class Slot(val label: String, val from: Long, val to: Long)
    val slots = mutableListOf<Slot>()
    val today = TimeUtil.startOfDay(now)
    val dow = SimpleDateFormat("EEE", Locale.FRANCE)

    when (p) {
        /**
         * These three periods share one seven-bar view, going from six days ago up to today. Each
         * bar is labelled with the first three letters of the French weekday name.
         */
        Period.TODAY, Period.YESTERDAY, Period.WEEK -> for (i in 6 downTo 0) {
            val d = TimeUtil.addDays(today, -i); slots += Slot(dow.format(Date(d)).take(3), d, TimeUtil.addDays(d, 1))
        }
        Period.MONTH, Period.LAST_MONTH -> {   // un jour = une barre (libellés espacés)
            val base = if (p == Period.MONTH) TimeUtil.startOfMonth(now, 0) else TimeUtil.startOfMonth(now, -1)
            val end = if (p == Period.MONTH) TimeUtil.startOfMonth(now, 1) else TimeUtil.startOfMonth(now, 0)
            var d = base; var n = 1
            // last is the number of whole days between the month bounds, for example 31. Labels
            // then appear only on day 1, on multiples of 5 and on the last day: 1, 5, 10, 15, 20,
            // 25, 30, 31.
            val last = ((end - base) / 86400000L).toInt()
            while (d < end) {
                val lab = if (n == 1 || n % 5 == 0 || n == last) "$n" else ""
                slots += Slot(lab, d, TimeUtil.addDays(d, 1)); d = TimeUtil.addDays(d, 1); n++
            }
        }
        /**
         * Six monthly slots run from five months back to the current month. Each slot ends where
         * the following month starts.
         */
        Period.ALL -> for (i in 5 downTo 0) {   // 6 mois
            val m = TimeUtil.startOfMonth(now, -i)
            val lab = SimpleDateFormat("MMM", Locale.FRANCE).format(Date(m)).take(4)
            slots += Slot(lab, m, TimeUtil.startOfMonth(now, -i + 1))
        }
    }

    val counted = all.filter { counted(it) }
    // Each slot runs totals again on its own records, so a bar holds that slot's deposit sum and
    // withdrawal sum.
    return slots.map { s ->
        val t = totals(counted.filter { val m = recMillis(it); m >= s.from && m < s.to })
        Bar(s.label, t.dep, t.wd)
    }
}

// ── Recherche / clients ──────────────────────────────────────────────────────
fun networkName(net: String) = when (net) {
    "orange" -> "Orange Money"; "moov" -> "Moov Money"; else -> "Telecel Money"
}

fun matchesQuery(r: JSONObject, query: String): Boolean {
    val q = query.trim().lowercase().unaccent()
    if (q.isEmpty()) return true
    val person = r.optJSONObject("person")
    val blob = listOf(
        r.optString("sms_name"), r.optString("presenter_name"),
        person?.optString("first_names") ?: "", person?.optString("last_name") ?: "",
        r.optString("tx_id"), r.optString("cp_phone"),
        person?.optString("nip") ?: "", person?.optString("card_serial") ?: "",
        networkName(r.optString("network")),
        if (r.optString("kind") == "deposit") "depot" else "retrait",
        r.optString("tx_time")
    ).joinToString(" ").lowercase().unaccent()
    if (blob.contains(q)) return true
    // Numéro → retrouve aussi par MONTANT
    val digits = q.filter { it.isDigit() }
    // A numeric query with at least two digits also matches the whole-number amount or the phone
    // digits. For example, "5 000" gives "5000", which is found in an amount of 25000.0.
    if (digits.length >= 2 && q.all { it.isDigit() || it == ' ' || it == '.' || it == ',' }) {
        if ((r.optDouble("amount", 0.0).toLong().toString()).contains(digits)) return true
        val ph = r.optString("cp_phone").filter { c -> c.isDigit() }
        if (ph.contains(digits)) return true
    }
    return false
}

/** Clé de regroupement d'un client. */
fun clientKey(r: JSONObject): String? {
    // A record without a person object never joins a client. person_id comes before nip, and a
    // record with neither is left out.
    val p = r.optJSONObject("person") ?: return null
    return when {
        r.has("person_id") -> "p" + r.optLong("person_id")
        p.optString("nip").isNotEmpty() -> "n" + p.optString("nip")
        else -> null
    }
}

fun clientsOf(all: List<JSONObject>): List<ClientAgg> {
    val counted = all.filter { counted(it) || it.has("person") }
    return counted.mapNotNull { r -> clientKey(r)?.let { it to r } }
        .groupBy({ it.first }, { it.second })
        .map { (key, recs) ->
            val p = recs.first().optJSONObject("person")!!
            val serial = recs.firstNotNullOfOrNull { it.optJSONObject("person")?.optString("card_serial")?.takeIf { s -> s.isNotEmpty() } }
            val show = serial ?: p.optString("nip")
            val name = (p.optString("first_names") + " " + p.optString("last_name")).trim()
            // Uses the first non-empty card serial in the group, else the nip; serial "AB-12345"
            // is shown as "••••2345".
            val label = if (show.isNotEmpty()) "••••" + show.filter { it.isLetterOrDigit() }.takeLast(4) else ""
            ClientAgg(key, name, label, recs.size, recs.sumOf { it.optDouble("amount", 0.0) },
                recs.maxOf { recMillis(it) }, recs.sortedByDescending { recMillis(it) })
        }
        .sortedByDescending { it.last }
}

/**
 * A single word gives its first two letters ("ab" gives "AB"). Several words give the first
 * letters of the first and last words ("ab cd ef" gives "AE"). A blank name gives "?".
 */
fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> (parts.first().take(1) + parts.last().take(1)).uppercase()
    }
}
