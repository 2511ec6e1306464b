/*
 * Shows a bold 15 sp heading in the theme's on-background colour, with 6 dp of vertical padding.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Titre de section au-dessus d'un groupe de cartes. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so it sits inside any spacing the caller
    // adds.
    Text(text, modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
