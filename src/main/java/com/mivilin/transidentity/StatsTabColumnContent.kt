/*
 * Draws a totals table into the caller's column. A header row holds three right-aligned titles,
 * then one row follows for each Period value, with totals computed from recs for that period. The
 * header and data rows use the same weights, 1.1 for the label and 1 for each amount, so the
 * columns line up.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// Vue Stats : tableau des totaux par période
@Composable
internal fun ColumnScope.StatsTabColumnContent(recs: List<JSONObject>) {
    // Header row. Its cells must keep the data rows' weights, or the titles drift away from the
    // amounts under them.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // This blank cell has the label column's weight, so the titles sit over the amounts.
        // Against three weight-1 columns it takes 1.1/4.1, about 27% of the width.
        Text("", modifier = Modifier.weight(1.1f))
        Text(
            "Dépôts",
            modifier = Modifier.weight(1f),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End
        )
        Text(
            "Retraits",
            modifier = Modifier.weight(1f),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End
        )
        Text(
            "Commission",
            modifier = Modifier.weight(1f),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End
        )
    }
    // Rows follow Period declaration order. Totals are recomputed on each recomposition by passing
    // recs through inPeriod and then totals.
    Period.values().forEach { p ->
        val t = totals(inPeriod(recs, p))
        // A divider comes before every row, including the first, so the header is set off from the
        // data and the last row has none after it.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                p.label,
                modifier = Modifier.weight(1.1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.5.sp
            )
            Text(
                money(t.dep),
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                color = Brand.deposit,
                textAlign = TextAlign.End
            )
            Text(
                money(t.wd),
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                color = Brand.withdraw,
                textAlign = TextAlign.End
            )
            // Commission keeps the default text colour, unlike the deposit and withdrawal cells,
            // which use Brand colours.
            Text(
                money(t.commission),
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                textAlign = TextAlign.End
            )
        }
    }
}
