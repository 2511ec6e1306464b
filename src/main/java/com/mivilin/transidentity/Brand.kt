package com.mivilin.transidentity

import androidx.compose.ui.graphics.Color

/** Palette de couleurs de la marque. */
object Brand {
    // Verts, du plus foncé au plus clair
    val G900: Color = Color(0xFF053B27)
    /**
     * Every colour here is written as 0xAARRGGBB with alpha FF, so all are fully opaque.
     */
    val G800: Color = Color(0xFF0A4D33)
    val G700: Color = Color(0xFF0B5C3B)
    val G500: Color = Color(0xFF12915F)
    val G300: Color = Color(0xFF43C48E)
    val G100: Color = Color(0xFFD7F2E4)

    // Or
    val Gold: Color = Color(0xFFF2B33D)

    // Orange
    val Orange: Color = Color(0xFFFF7A00)

    /**
     * These names give a role rather than a hue; see each trailing comment.
     */
    val Moov: Color = Color(0xFF1565C0)        // Moov — bleu
    val Telecel: Color = Color(0xFFD7263D)     // Telecel — rouge
    val Deposit: Color = Color(0xFF14935A)     // Dépôt — vert
    val Withdraw: Color = Color(0xFFE8590C)    // Retrait — orange
    val Warn: Color = Color(0xFFB26A00)        // Avertissement
    val Info: Color = Color(0xFF1D5FA8)        // Information
    val Danger: Color = Color(0xFFC62828)      // Danger / erreur
}
