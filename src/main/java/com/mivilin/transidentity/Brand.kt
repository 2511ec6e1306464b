package com.mivilin.transidentity

import androidx.compose.ui.graphics.Color

/** Palette de couleurs de la marque. */
object Brand {
    // Verts, du plus foncé au plus clair
    val g900: Color = Color(0xFF053B27)
    /**
     * Every colour here is written as 0xAARRGGBB with alpha FF, so all are fully opaque.
     */
    val g800: Color = Color(0xFF0A4D33)
    val g700: Color = Color(0xFF0B5C3B)
    val g500: Color = Color(0xFF12915F)
    val g300: Color = Color(0xFF43C48E)
    val g100: Color = Color(0xFFD7F2E4)

    // Or
    val gold: Color = Color(0xFFF2B33D)

    // Orange
    val orange: Color = Color(0xFFFF7A00)

    /**
     * These names give a role rather than a hue; see each trailing comment.
     */
    val moov: Color = Color(0xFF1565C0)        // Moov — bleu
    val telecel: Color = Color(0xFFD7263D)     // Telecel — rouge
    val deposit: Color = Color(0xFF14935A)     // Dépôt — vert
    val withdraw: Color = Color(0xFFE8590C)    // Retrait — orange
    val warn: Color = Color(0xFFB26A00)        // Avertissement
    val info: Color = Color(0xFF1D5FA8)        // Information
    val danger: Color = Color(0xFFC62828)      // Danger / erreur
    val ok: Color = Color(0xFF14935A)          // Correct — vert
}
