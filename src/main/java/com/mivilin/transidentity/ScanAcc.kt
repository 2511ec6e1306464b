package com.mivilin.transidentity

import java.util.Calendar

/**
 * Accumulateur de lectures : ZONES FIABLES + BACK-FILL + VOTE.
 * Le MRZ est verrouillé (source fiable); les champs visuels sont retenus par VOTE.
 * Les dates aberrantes (OCR) ne sont JAMAIS votées.
 */
class ScanAcc {
    var forcedType: String? = null

    private val locked = HashMap<String, String>()
    private val votes = HashMap<String, HashMap<String, Int>>()
    /** forme affichée (avec accents) par couple (champ,clé normalisée). */
    private val display = HashMap<String, String>()

    // nom/prénoms comparés SANS accents, en majuscules, espaces réduits
    private fun norm(k: String, v: String): String = if (k == "last_name" || k == "first_names")
        /**
         * Names that differ only in case or spacing share one vote key. Other fields are only
         * trimmed.
         */
        v.unaccent().uppercase().replace(Regex("\\s+"), " ").trim() else v.trim()

    /** Source fiable (MRZ): prioritaire sur les votes. */
    fun lock(k: String, v: String) { if (v.isNotBlank()) locked[k] = v.trim() }

    /** Vote pondéré sur la valeur normalisée; la forme affichée garde les accents si une lecture en contient. */
    fun vote(k: String, v: String?, weight: Int = 1) {
        if (v.isNullOrBlank()) return
        val key = norm(k, v); if (key.isEmpty()) return
        val m = votes.getOrPut(k) { HashMap() }
        m[key] = (m[key] ?: 0) + weight
        // meilleure forme d'affichage (celle contenant des accents s'il y en a une)
        val prev = display["$k|$key"]
        // Keeps the first reading unless a later one adds non-ASCII characters (accents) that the
        // stored form lacks.
        if (prev == null || (prev.none { it.code >= 128 } && v.any { c -> c.code >= 128 })) display["$k|$key"] = v.trim().uppercase()
    }

    private fun shown(k: String, key: String): String =
        if (k == "last_name" || k == "first_names") (display["$k|$key"] ?: key) else key

    /**
     * Order: forced type, then the most voted card type, then "military" if any matricule was
     * seen, otherwise "cnib".
     */
    fun type(): String = forcedType ?: votes["card_type"]?.maxByOrNull { it.value }?.key
        ?: if (votes["matricule"] != null) "military" else "cnib"

    /** Type DÉTECTÉ SEUL (sans défaut CNIB) : null si aucun type ni matricule n'a été vu. */
    fun detectedType(): String? = forcedType ?: votes["card_type"]?.maxByOrNull { it.value }?.key
        ?: if (votes["matricule"] != null) "military" else null

    fun requiredKeys() = RequiredFields.forType(type())

    fun value(k: String): String? {
        locked[k]?.let { return it }
        // A field is confirmed only at weight 2 or more, so one single-weight read never completes
        // it. Locked MRZ values skip this threshold.
        votes[k]?.entries?.filter { it.value >= 2 }?.maxByOrNull { it.value }?.let { return shown(k, it.key) }
        // AES cards fall back to the confirmed nip as their serial.
        if (k == "card_serial" && type() == "aes") return value("nip")
        return null
    }

    fun guess(k: String): String? {
        value(k)?.let { return it }
        votes[k]?.entries?.maxByOrNull { it.value }?.let { return shown(k, it.key) }
        if (k == "card_serial" && type() == "aes") return guess("nip")
        return null
    }

    /**
     * Completeness uses confirmed values only, not guesses.
     */
    fun missing(): List<String> = requiredKeys().filter { value(it) == null }
    fun isComplete(): Boolean = missing().isEmpty()

    // ---- Alimentation ----
    private fun plausibleDate(k: String, d: String): Boolean {
        val y = Dates.year(d) ?: return false
        val now = Calendar.getInstance().get(Calendar.YEAR)
        return when (k) {
            "issued_at" -> y in 1990..now
            "expires_at" -> y in 2000..2100
            else -> y in 1900..now
        }
    }

    /** Alimente depuis des lignes OCR. */
    fun feedOcr(lines: List<OcrLine>): Int = feed(Layout.text(lines))

    /** Alimente depuis un texte brut. Retourne le nb de champs extraits cette passe. */
    fun feed(text: String): Int {
        var added = 0
        Mrz.parse(text)?.let { m ->
            m.serial?.let { lock("card_serial", it); added++ }
            m.birth?.let { lock("birth_date", it); added++ }
            m.expires?.let { lock("expires_at", it); added++ }
            // Voting twice gives the MRZ sex weight 2, which confirms it after one read.
            m.sex?.let { vote("sex", it); vote("sex", it) }
            // MRZ names are voted rather than locked, so the visual reading can still win.
            m.lastName?.let { vote("last_name", it); added++ }
            m.firstNames?.let { vote("first_names", it); added++ }
        }
        val c = CnibParser.parse(text)
        if (c.cardType.isNotBlank()) vote("card_type", c.cardType)
        if (c.lastName.isNotBlank()) { vote("last_name", c.lastName); added++ }
        if (c.firstNames.isNotBlank()) { vote("first_names", c.firstNames); added++ }
        if (c.serial.isNotBlank()) { vote("card_serial", c.serial); added++ }
        if (c.nip.isNotBlank()) { vote("nip", c.nip); added++ }
        if (c.matricule.isNotBlank()) { vote("matricule", c.matricule); added++ }
        if (c.grade.isNotBlank()) vote("grade", c.grade)
        if (c.blood.isNotBlank()) vote("blood", c.blood)
        if (c.height.isNotBlank()) vote("height", c.height)
        if (c.birthDate.isNotBlank() && plausibleDate("birth_date", c.birthDate)) {
            vote("birth_date", c.birthDate); added++ }
        if (c.issued.isNotBlank() && plausibleDate("issued_at", c.issued)) {
            vote("issued_at", c.issued); added++ }
        if (c.expires.isNotBlank() && plausibleDate("expires_at", c.expires)) {
            vote("expires_at", c.expires); added++ }
        if (c.signature.isNotBlank()) vote("signature", c.signature)
        // Back-fill des dates : délivrance et expiration espacées de 5 ou 10 ans
        val all = Dates.allIn(text)
        // This reads type() after this pass's card_type vote, so a card just detected as military
        // skips back-fill.
        if (all.size >= 2 && (c.issued.isBlank() || c.expires.isBlank()) && type() != "military") {
            val now = System.currentTimeMillis()
            // Unparseable dates map to 0 ms.
            val ms = all.associateWith { Dates.toMillis(it) ?: 0L }
            var pair: Pair<String, String>? = null
            for (a in all) for (b in all) {
                // Gap in years, e.g. 3652 days / 365.25 ≈ 10.0. The tolerance of 0.2 years is
                // about 73 days. a == b gives 0, so it never matches.
                val yrs = (ms[b]!! - ms[a]!!) / (365.25 * 86400_000)
                // The earlier date may be at most 30 days in the future. The last matching pair
                // found wins.
                if (ms[a]!! <= now + 30L * 86400_000 && (Math.abs(yrs - 10) < 0.2 || Math.abs(yrs - 5) < 0.2)) pair = a to b
            }
            if (pair != null) {
                if (c.issued.isBlank() && plausibleDate("issued_at", pair.first)) { vote("issued_at", pair.first); added++ }
                if (c.expires.isBlank() && plausibleDate("expires_at", pair.second)) { vote("expires_at", pair.second); added++ }
            } else {
                // PAS de paire : plus ancienne et plus récente date (hors naissance, depuis 2010)
                val known = setOfNotNull(c.birthDate.ifBlank { null }, value("birth_date"))
                // Candidates leave out the known birth date and any year before 2010, sorted
                // oldest first.
                val cand = all.filter { it !in known && (Dates.year(it) ?: 0) >= 2010 }.sortedBy { ms[it] }
                if (cand.size >= 2) {
                    val first = cand.first(); val last = cand.last()
                    val span = (Dates.year(last) ?: 0) - (Dates.year(first) ?: 0)
                    // The oldest and newest candidates must be 3 to 15 years apart, and the oldest
                    // must not be in the future.
                    if (span in 3..15 && ms[first]!! <= now) {
                        if (c.issued.isBlank() && plausibleDate("issued_at", first)) { vote("issued_at", first); added++ }
                        if (c.expires.isBlank() && plausibleDate("expires_at", last)) { vote("expires_at", last); added++ }
                    }
                }
            }
        } else if (all.size == 1 && c.expires.isBlank() && type() != "military") {
            // UNE SEULE date lisible et future : date d'EXPIRATION
            all[0].let { d -> val ms = Dates.toMillis(d) ?: 0L
                // A single date counts as expiry only if it is still in the future.
                if (ms > System.currentTimeMillis() && plausibleDate("expires_at", d)) { vote("expires_at", d); added++ } }
        }
        // champs d'affichage (poids 1)
        if (c.birthPlace.isNotBlank()) vote("birth_place", c.birthPlace)
        if (c.sex.isNotBlank()) vote("sex", c.sex)
        return added
    }

    /**
     * Export uses guess(), so unconfirmed single reads are included. Absent fields become "".
     */
    fun toCnib() = Cnib(
        nip = guess("nip") ?: "",
        lastName = guess("last_name") ?: "",
        firstNames = guess("first_names") ?: "",
        birthDate = guess("birth_date") ?: "",
        birthPlace = guess("birth_place") ?: "",
        sex = guess("sex") ?: "",
        serial = guess("card_serial") ?: "",
        issued = guess("issued_at") ?: "",
        expires = guess("expires_at") ?: "",
        signature = guess("signature") ?: "",
        cardType = type(),
        matricule = guess("matricule") ?: "",
        grade = guess("grade") ?: "",
        blood = guess("blood") ?: "",
        height = guess("height") ?: "",
    )
}
