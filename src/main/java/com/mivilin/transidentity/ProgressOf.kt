package com.mivilin.transidentity

/** Part des champs requis déjà lus, de 0 à 1. With no required field the scan counts as done. */
internal fun progressOf(required: List<String>, missing: List<String>): Float =
    if (required.isEmpty()) 1f else (required.size - missing.size).toFloat() / required.size
