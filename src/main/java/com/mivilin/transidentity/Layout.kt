package com.mivilin.transidentity

/**
 * Reconstitue la disposition 2D à partir des lignes OCR : on regroupe les
 * éléments par LIGNE HORIZONTALE (centre vertical proche, tolérance de 0,6 × la
 * hauteur médiane) puis on trie chaque ligne de gauche à droite.
 */
object Layout {
    fun rows(lines: List<OcrLine>): List<List<OcrLine>> {
        if (lines.isEmpty()) return emptyList()
        val sorted = lines.sortedBy { it.cy }
        // Uses the median height, or the upper median when the count is even. Heights 10, 20, 30
        // give a tolerance of 12.
        val tolerance = sorted.map { it.h }.sorted()[sorted.size / 2] * 0.6
        val rows = mutableListOf<MutableList<OcrLine>>()
        sorted.forEach { l ->
            val r = rows.lastOrNull()
            // Because lines are sorted by cy, only the last row can match. The comparison uses
            // that row's average centre.
            if (r != null && kotlin.math.abs(l.cy - r.map { it.cy }.average()) <= tolerance) r += l
            else rows += mutableListOf(l)
        }
        return rows.map { r -> r.sortedBy { it.left } }
    }

    fun text(lines: List<OcrLine>): String =
        rows(lines).joinToString("\n") { it.joinToString("  ") { l -> l.text } }
}
