package com.mivilin.transidentity

import androidx.compose.ui.graphics.vector.ImageVector

/** Un onglet, avec ses deux icônes : `outline` quand il n'est pas
 *  sélectionné, `filled` quand il l'est. */
data class TabItem(val label: String, val outline: ImageVector, val filled: ImageVector)
