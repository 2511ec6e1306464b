package com.mivilin.transidentity

/**
 * Champs obligatoires par type de carte et leurs libellés d'affichage.
 */
object RequiredFields {
    /** Cartes civiles (CNIB, AES...). Lieu de naissance NON exigé. */
    val CIVIL = listOf("last_name", "first_names", "card_serial", "birth_date", "issued_at", "expires_at")

    /** Militaire : matricule au lieu du n° de CNIB. */
    val MILITARY = listOf("last_name", "first_names", "matricule", "birth_date")

    /**
     * Any type other than "military" gets the civil list, including unknown or empty types.
     */
    fun forType(t: String) = if (t == "military") MILITARY else CIVIL

    /**
     * Keys missing here are shown by their raw key through label().
     */
    val LABELS = mapOf(
        "last_name" to "Nom",
        "first_names" to "Prénoms",
        "card_serial" to "N° de CNIB",
        "matricule" to "Matricule",
        "birth_date" to "Date de naissance",
        "issued_at" to "Date de délivrance",
        "expires_at" to "Date d'expiration",
    )

    /** Libellé d'affichage; pour une carte AES, le n° de série s'affiche « N° de la carte ». */
    fun label(key: String, type: String): String =
        if (key == "card_serial" && type == "aes") "N° de la carte" else LABELS[key] ?: key
}
