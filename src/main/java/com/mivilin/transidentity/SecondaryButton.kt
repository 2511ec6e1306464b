/*
 * Draws a full-width outlined button, 48 dp tall with 14 dp rounded corners, with an optional
 * leading icon placed before its label.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Bouton secondaire (contour), pleine largeur. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // The enabled flag is handed straight to OutlinedButton, so a disabled button ignores clicks
    // and takes the disabled colours.
    OutlinedButton(onClick, modifier.fillMaxWidth().height(48.dp), enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        // With no icon only the label shows. With one, an 18 dp icon and an 8 dp gap come first,
        // and the null content description leaves the label as the only spoken text.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}
