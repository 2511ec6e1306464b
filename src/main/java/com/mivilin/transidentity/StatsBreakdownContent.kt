/*
 * Draws one row per network for the Stats view, showing its operation count and volume, with a bar
 * for that network's share of the period's total volume below it. The caller passes both the
 * period's overall totals and the per-network totals.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Vue Stats : répartition du volume de la période par réseau
@Composable
internal fun StatsBreakdownContent(totals: Totals, byNet: List<Pair<String, Totals>>) {
    // An empty period shows a single message instead of rows of empty bars.
    if (totals.n == 0) {
        Text("Aucune opération sur la période.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    byNet.forEach { (net, t) ->
        Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(networkName(net), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text("${t.n} op. · ${money(t.volume)}", fontSize = 12.sp)
        }
        // The bar shows the network's share of the period's volume.
        val share = if (totals.volume > 0) (t.volume / totals.volume).toFloat() else 0f
        // For example, a network volume of 30000 out of 120000 gives a share of 0.25, a
        // quarter-filled bar. Any network other than orange and moov takes the telecel colour.
        LinearProgressIndicator(
            progress = { share },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = when (net) { "orange" -> Brand.orange; "moov" -> Brand.moov; else -> Brand.telecel },
        )
    }
}
