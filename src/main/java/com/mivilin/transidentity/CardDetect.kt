package com.mivilin.transidentity

/** Détecte le type de carte à partir de son texte. */
object CardDetect {
    /** "cnib", "aes", ou "military" ; null si non reconnu. */
    fun detect(text: String): String? {
        // Accents are stripped and the text uppercased, so "identité" matches IDENTIT regardless
        // of case.
        val t = unaccent(text).uppercase()
        return when {
            // Carte militaire : le mot lui-même, ou le couple matricule + grade.
            t.contains("MILITAIRE") || (t.contains("MATRICULE") && t.contains("GRADE")) -> "military"
            "\\bAES\\b".toRegex().containsMatchIn(t) && t.contains("IDENTIT") -> "aes"
            // The first matching rule wins, so a text that also fits military or aes is never
            // cnib.
            t.contains("NATIONALE") || t.contains("CNIB") -> "cnib"
            else -> null
        }
    }

    /**
     * Any other value, including an unknown type, is labelled CNIB.
     */
    fun label(t: String): String = when (t) {
        "aes" -> "Carte AES"
        "military" -> "Carte militaire"
        else -> "CNIB"
    }
}
