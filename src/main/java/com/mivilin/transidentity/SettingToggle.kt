/*
 * Shows one on/off setting as a card holding an icon badge, a title with a smaller grey subtitle,
 * and a switch at the end. It keeps no state of its own: a tap on the card or on the switch
 * reports the new value through onChange, and the caller must pass that value back as checked for
 * the switch to move.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Réglage on/off dans sa carte ; un appui n'importe où sur la carte bascule l'interrupteur. */
@Composable
fun SettingToggle(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The card click sends !checked, e.g. false becomes true, so it agrees with the switch only
    // while checked matches what is shown.
    AppCard(Modifier.padding(vertical = 4.dp), onClick = { onChange(!checked) }, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all the width left over, which pushes the switch to
            // the end.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Switch(checked, onChange)
        }
    }
}
