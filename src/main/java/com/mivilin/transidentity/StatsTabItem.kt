/*
 * Draws one statistics entry as a vertical column: deposit and withdrawal tiles side by side, a
 * full-width commission tile, then evolution, breakdown and recap cards, two sharing buttons and a
 * footnote. Every value comes in through the constructor and is only read here, so the entry keeps
 * no state and must be rebuilt when totals, period or records change. The same period and record
 * list feed the recap card and both sharing actions, so the shared text and CSV come from the
 * records the recap card lists.
 */
package com.mivilin.transidentity

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List as FilledList
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class StatsTabItem(
    private val totals: Totals,
    private val period: Period,
    private val bars: List<Bar>,
    private val byNet: List<Pair<String, Totals>>,
    private val recs: List<JSONObject>,
    private val context: Context,
) {

    /**
     * As an operator, invoke lets a caller use an instance like a composable function, for example
     * item(scope), from inside a lazy list item.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both tiles take weight(1f), so they split the row width equally whatever their
                // text lengths.
                StatTile("Dépôts", money(totals.dep), "${totals.depN} opération(s)",
                    Ic.arrowDown, Brand.deposit, Modifier.weight(1f))
                StatTile("Retraits", money(totals.wd), "${totals.wdN} opération(s)",
                    Ic.arrowUp, Brand.withdraw, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            // fillMaxWidth makes this tile span the full width of the two tiles above it.
            StatTile("Commissions probables", money(totals.commission),
                "d'après les SMS reçus (estimation)", Ic.wallet, Brand.warn,
                Modifier.fillMaxWidth())

            SectionTitle("Évolution", modifier = Modifier.padding(top = 10.dp))
            AppCard { StatsEvolutionContent(bars) }

            SectionTitle("Répartition", modifier = Modifier.padding(top = 10.dp))
            AppCard { StatsBreakdownContent(totals, byNet) }

            SectionTitle("Récapitulatif", modifier = Modifier.padding(top = 10.dp))
            AppCard(padding = 12.dp) { StatsTabColumnContent(recs) }

            Spacer(Modifier.height(12.dp))
            // lowercase() fits the period label into the sentence, for example "Mois" becomes
            // "(mois)".
            PrimaryButton("Partager la clôture (${period.label.lowercase()})",
                onClick = ShareClosingTextAction(context, period, recs), icon = Icons.Default.Share)
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Exporter les opérations (CSV)",
                onClick = ShareCsvAction(context, period, recs), icon = Icons.Default.FilledList)

            Text("Les commissions sont estimées d'après les SMS Orange Money / Moov Money reçus." +
                    " Les totaux comptent toutes les opérations reçues, identifiées ou non.",
                fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 10.dp))
        }
    }
}
