/*
 * Builds the Stats tab. The period held in StatsFilter selects the records, and from them the tab
 * computes the overall totals, the per-network totals and the chart bars, which go to StatsTabItem
 * under a header of period chips. Picking a chip writes StatsFilter.period, and the tab reads that
 * value again on its next composition.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Onglet Stats : période choisie, totaux, graphique, répartition, récapitulatif, partage. */
@Composable
fun StatsTab(recs: List<JSONObject>) {
    val ctx = LocalContext.current
    val p = StatsFilter.period
    val list = inPeriod(recs, p)
    // The networks come in a fixed order, so the breakdown lists orange, moov and telecel even
    // when a network has no operation in the period. A record with any other network counts in the
    // overall totals but in no row.
    val byNet = listOf("orange", "moov", "telecel").map { n -> n to totals(list.filter { it.optString("network") == n }) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            HeroBox {
                Text("Statistiques", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text("Vos dépôts, retraits et commissions", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Horizontal scrolling keeps every period chip on one row on narrow screens.
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    // The chip equal to the current period is the selected one.
                    Period.entries.forEach { x ->
                        FilterChip(p == x, { StatsFilter.period = x }, { Text(x.label) },
                            colors = FilterChipDefaults.filterChipColors(labelColor = Color.White))
                    }
                }
            }
        }
        // All records go in: the recap table covers every period, and the share and export
        // actions keep only the chosen period themselves.
        item { StatsTabItem(totals(list), p, chartBars(recs, p), byNet, recs, ctx)(this) }
    }
}
