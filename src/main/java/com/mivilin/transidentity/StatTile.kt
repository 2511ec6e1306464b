/*
 * Draws a key-figure tile in a card. A header row holds an icon badge and a small grey label, the
 * value follows in large bold type in the given colour, and a small note sits below. It keeps no
 * state, so every value comes from the caller.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tuile de chiffre clé : libellé avec son icône, valeur en grand, précision en dessous. */
@Composable
fun StatTile(label: String, value: String, sub: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    AppCard(modifier, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, color)
            Spacer(Modifier.width(10.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        // One line only, so a long value is clipped instead of wrapping and the tile keeps its
        // height.
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        // The note has no line limit, so a long note makes the tile taller.
        Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}
