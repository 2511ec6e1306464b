package com.mivilin.transidentity

/** Une barre : un libellé et deux valeurs [a] et [b]. */
data class Bar(val label: String, val a: Double, val b: Double)
