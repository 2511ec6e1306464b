/*
 * Deposit and withdrawal sums and counts plus commission; n and volume are recomputed on each
 * read.
 */
package com.mivilin.transidentity

data class Totals(val dep: Double = 0.0, val depN: Int = 0, val wd: Double = 0.0, val wdN: Int = 0, val commission: Double = 0.0) {
    val n get() = depN + wdN
    val volume get() = dep + wd
}
