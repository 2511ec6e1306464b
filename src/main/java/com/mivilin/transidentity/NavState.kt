package com.mivilin.transidentity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Onglet affiché sur l'accueil (0 Accueil … 4 Plus), gardé hors de l'écran pour qu'une
 * notification puisse l'ouvrir.
 */
object NavState {
    var tab by mutableIntStateOf(0)
    // Its own JVM name, since the property's setter already takes setTab.
    @JvmName("selectTab") fun setTab(t: Int) { tab = t }
}
