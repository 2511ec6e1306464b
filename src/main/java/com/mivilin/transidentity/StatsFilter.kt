/*
 * Holds the selected statistics period as observable Compose state, starting on today.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Période choisie pour les statistiques. */
object StatsFilter {
    var period by mutableStateOf(Period.TODAY)
}
