/*
 * Draws a chart with a pair of bars per slot, deposits (a) in one colour and withdrawals (b) in
 * the other, then a row of slot labels and a legend. Both the bar row and the label row give every
 * slot weight 1 with the same 2 dp spacing, so each label sits under its own pair of bars.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Vue Stats : graphique des dépôts (a) et retraits (b), une paire de barres par créneau
@Composable
internal fun StatsEvolutionContent(bars: List<Bar>) {
    // One scale for both series, so equal heights mean equal amounts. An empty chart keeps 1.0.
    val max = bars.maxOfOrNull { maxOf(it.a, it.b) }?.takeIf { it > 0 } ?: 1.0
    // Only the top corners are rounded, so the bars stand flat on the baseline.
    val top = RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)
    // Bottom alignment makes every bar grow upward from a shared baseline inside the fixed 120 dp
    // height.
    Row(Modifier.fillMaxWidth().height(120.dp), Arrangement.spacedBy(2.dp), Alignment.Bottom) {
        bars.forEach { b ->
            Row(Modifier.weight(1f).fillMaxHeight(), Arrangement.Center, Alignment.Bottom) {
                // Height is the amount over the shared maximum. With a = 5000 and max = 20000 the
                // deposit bar fills 0.25 of 120 dp, that is 30 dp.
                Box(Modifier.weight(1f).fillMaxHeight((b.a / max).toFloat()).background(Brand.deposit, top))
                Box(Modifier.weight(1f).fillMaxHeight((b.b / max).toFloat()).background(Brand.withdraw, top))
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), Arrangement.spacedBy(2.dp)) {
        bars.forEach {
            // A single unwrapped line keeps all labels the same height, and a long label is cut at
            // its slot's width.
            Text(it.label, Modifier.weight(1f), fontSize = 9.sp, maxLines = 1, softWrap = false,
                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(Brand.deposit, CircleShape))
        Text(" Dépôts", fontSize = 11.sp)
        Spacer(Modifier.width(12.dp))
        Box(Modifier.size(8.dp).background(Brand.withdraw, CircleShape))
        Text(" Retraits", fontSize = 11.sp)
    }
}
