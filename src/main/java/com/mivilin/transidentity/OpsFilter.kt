package com.mivilin.transidentity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Recherche et filtres de l'onglet Opérations. */
object OpsFilter {
    /**
     * Compose state, kept across tab switches: "all" means no filter on kind or network.
     */
    var query by mutableStateOf("")
    var kind by mutableStateOf("all")
    var network by mutableStateOf("all")
}
