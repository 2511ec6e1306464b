/*
 * Strips diacritics by decomposing to NFD and deleting every combining-mark sequence.
 */
package com.mivilin.transidentity

import java.text.Normalizer

fun unaccent(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")

@JvmName("unaccentOf") fun String.unaccent(): String = unaccent(this)
