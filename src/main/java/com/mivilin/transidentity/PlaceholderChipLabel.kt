package com.mivilin.transidentity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Label of a placeholder chip, for example "{montant}". */
@Composable
internal fun PlaceholderChipLabel(p: String) {
    Text(p, fontSize = 12.sp)
}
