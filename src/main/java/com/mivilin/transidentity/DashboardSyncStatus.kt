/*
 * Draws a compact sync status row: a small spinner while the shared syncing flag is true,
 * otherwise a cloud icon, followed by a label chosen from the pending count.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DashboardSyncStatus(
    private val pending: Int,
    private val syncing: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading syncing.value during composition makes the row recompose when the flag
            // changes, which swaps between spinner and icon. The icon is tinted Brand.g300 when
            // pending is 0 and Brand.gold for any other count.
            if (syncing.value) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            else Icon(Ic.cloud, null, Modifier.size(18.dp), tint = if (pending == 0) Brand.g300 else Brand.gold)
            Spacer(Modifier.width(6.dp))
            // With pending 0 the label reads Synchronisé, and with pending 3 it reads 3 en
            // attente.
            Text(if (pending == 0) "Synchronisé" else "$pending en attente", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
