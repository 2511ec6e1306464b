/*
 * Lists the filter periods with their display labels and turns each one into a half-open
 * millisecond interval, built from the start of the current day or month through TimeUtil.
 */
package com.mivilin.transidentity

/** Périodes de filtre, avec leur libellé. */
enum class Period(val label: String) {
    TODAY("Aujourd'hui"),
    YESTERDAY("Hier"),
    WEEK("7 jours"),
    MONTH("Ce mois"),
    LAST_MONTH("Mois dernier"),
    ALL("Depuis le début");

    /** Intervalle [startMillis, endMillis) correspondant à la période. */
    fun range(now: Long = System.currentTimeMillis()): Pair<Long, Long> {
        val today = TimeUtil.startOfDay(now)
        return when (this) {
            TODAY -> today to TimeUtil.addDays(today, 1)
            YESTERDAY -> TimeUtil.addDays(today, -1) to today
            // Going six days back and ending at tomorrow's start covers seven whole days, today
            // included.
            WEEK -> TimeUtil.addDays(today, -6) to TimeUtil.addDays(today, 1)
            MONTH -> TimeUtil.startOfMonth(now) to TimeUtil.startOfMonth(now, 1)
            LAST_MONTH -> TimeUtil.startOfMonth(now, -1) to TimeUtil.startOfMonth(now)
            ALL -> 0L to Long.MAX_VALUE
        }
    }
}
