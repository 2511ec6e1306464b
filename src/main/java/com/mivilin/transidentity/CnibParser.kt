package com.mivilin.transidentity

import java.util.Locale

// Extraction prudente des champs d'une CNIB à partir du texte OCR.
// On récupère ce qui suit l'étiquette sur la même ligne, sinon sur la première
// ligne suivante non vide.

object CnibParser {

    private val I = RegexOption.IGNORE_CASE

    private val L_NAME = Regex("\\b(?:Nom|Surname)\\b(?:\\s*/\\s*(?:Surname|Nom)\\b)?\\s*:?", I)
    private val L_FIRST = Regex(
        "\\b(?:Pr[ée]noms?(?:\\s*\\(s\\))?|Given\\s+names?)(?![A-Za-zé])" +
            "(?:\\s*/\\s*(?:Given\\s+names?|Pr[ée]noms?)(?![A-Za-z]))?\\s*:?",
        I,
    )
    private val L_BIRTH = Regex("\\b(?:N[ée]\\s*\\(?e?\\)?\\s*le|Date\\s+(?:of\\s+birth|de\\s+naissance))\\s*:?", I)
    private val L_ISSUED = Regex("\\b(?:D[ée]livr[ée]e?\\s*le|Date\\s+(?:of\\s+issue|de\\s+d[ée]livrance))\\s*:?", I)
    private val L_EXP = Regex("\\b(?:Expire\\s*le|Date\\s+(?:of\\s+expiry|d['’]expiration))\\s*:?", I)

    // si la «valeur» ressemble à une autre étiquette, ce n'est pas une valeur -> rien
    private val LABELISH =
        Regex("^(?:pr[ée]noms?|n[ée]\\b|n[ée]\\(|sexe|d[ée]livr|expire|profession|taille|nom\\b|date)", I)

    private fun letters(s: String?): String {
        // Keeps only the first run of letters, apostrophes, hyphens and spaces; null gives an
        // empty string.
        val m = Regex("[A-Za-zÀ-ÿ'\\- ]+").find(s ?: return "")
        return m?.value?.trim() ?: ""
    }

    /** texte après l'étiquette (même ligne, sinon ligne suivante non vide). null si rien. */
    private fun after(text: String, label: Regex): String? {
        val m = label.find(text) ?: return null
        val rest = text.substring(m.range.last + 1)
        // Leading colons, dots and tabs are skipped; if nothing remains on that line, the next
        // non-blank one is used.
        val lines = rest.trimStart(' ', ':', '.', '\t').split("\n")
        val same = lines.firstOrNull()?.trim() ?: ""
        if (same.isNotEmpty()) return same
        return lines.drop(1).firstOrNull { it.isNotBlank() }?.trim()
    }

    private fun nameAfter(text: String, label: Regex): String {
        val v = letters(after(text, label)).uppercase()
        // Under two letters, or text starting like another label, means the field was empty.
        if (v.length < 2 || LABELISH.containsMatchIn(v)) return ""
        return v
    }

    private fun dateAfter(text: String, label: Regex): String {
        val m = label.find(text) ?: return ""
        // Only the 60 characters after the label are searched.
        val end = minOf(text.length, m.range.last + 61)
        return Dates.normalize(text.substring(m.range.last + 1, end)) ?: ""
    }

    fun parse(text: String): Cnib {
        val out = Cnib()

        // NIP (12-20 chiffres) et n° de série (lettre + 7 à 9 chiffres)
        for (line in text.split("\n")) {
            val compact = line.replace(" ", "")
            if (out.nip.isEmpty()) {
                // Lookarounds skip runs touching a digit or slash, such as dates; the first run of
                // 12 to 20 digits wins.
                for (m in Regex("(?<![\\d/])\\d[\\d\\s\\-.]{10,26}\\d(?![\\d/])").findAll(line)) {
                    val digits = m.value.filter { it.isDigit() }
                    if (digits.length in 12..20) { out.nip = digits; break }
                }
            }
            // The whole line, spaces removed, must be one letter plus 7 to 9 digits.
            if (out.serial.isEmpty() && Regex("^[A-Za-z]\\d{7,9}$").matches(compact)) {
                out.serial = compact.uppercase()
            }
        }

        out.lastName = nameAfter(text, L_NAME)
        out.firstNames = nameAfter(text, L_FIRST)
        out.birthDate = dateAfter(text, L_BIRTH)

        // lieu de naissance : variante « Née le <date> À … » sur la même ligne,
        // sinon la première ligne « À : <lieu> » du document
        val inline = Regex(
            "N[ée]\\s*\\(?e?\\)?\\s*le\\s*:?\\s*\\d{1,2}\\s*[/.\\-\\s]\\s*\\d{1,2}\\s*[/.\\-\\s]\\s*\\d{4}\\s*" +
                "(?:[AÀ]\\s*[:.]?\\s*([A-Za-zÀ-ÿ'\\- /]+))?", I
        ).find(text)
        // Group 1 is empty when no « À » follows the date, leaving the fallback below.
        if (inline != null) out.birthPlace = inline.groupValues[1].trim().uppercase()
        if (out.birthPlace.isBlank()) {
            Regex("(?m)^\\s*[AÀ]\\s*:\\s*([A-Za-zÀ-ÿ'\\- /]{3,60})\\s*$").find(text)
                ?.let { out.birthPlace = it.groupValues[1].trim().uppercase() }
        }

        out.issued = dateAfter(text, L_ISSUED)
        out.expires = dateAfter(text, L_EXP)

        Regex("\\bSexe\\s*:?\\s*([MF])\\b", I).find(text)?.let { out.sex = it.groupValues[1].uppercase() }
        // Matched on unaccented text, so « ILLETTRÉ » and « ILLETTRE » both count.
        if (Regex("ILL?ETTR[ÉE]|ANALPHAB[ÈE]TE", I).containsMatchIn(unaccent(text))) out.signature = "illiterate"

        Regex("Matricule\\s*:?\\s*(\\d{6,14})", I).find(text)?.let { out.matricule = it.groupValues[1] }
        Regex("\\bGrade\\s*:?[ \\t]*([A-Za-zÀ-ÿ' \\-]{3,40})", I).find(text)
            ?.let { out.grade = it.groupValues[1].trim().uppercase() }
        Regex("Groupe\\s+Sanguin\\s*:?\\s*(AB|A|B|O)\\s*([+\\-])", I).find(text)
            ?.let { out.blood = (it.groupValues[1] + it.groupValues[2]).uppercase() }
        Regex("Taille\\s*:?\\s*(\\d[\\d.,]*\\s*(?:cm|m)\\b)", I).find(text)
            ?.let { out.height = it.groupValues[1].trim() }
        // n° de série mentionné comme « N° : A04519 »
        if (out.serial.isEmpty()) {
            // Case-sensitive: the serial letter must be uppercase; o or 0 are accepted in place of
            // °.
            Regex("\\bN\\s*[°ºo0]\\s*:?\\s*([A-Z]\\s?\\d{5,9})\\b").find(text)
                ?.let { out.serial = it.groupValues[1].replace(" ", "") }
        }
        out.cardType = CardDetect.detect(text) ?: ""
        // AES : le NIP fait office de n° de série
        if (out.cardType == "aes" && out.serial.isEmpty() && out.nip.isNotEmpty()) out.serial = out.nip
        return out
    }
}
