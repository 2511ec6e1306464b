/*
 * Renders the expanded body of a cash-detail card, where the user counts notes and, optionally,
 * coins for an operation whose target amount is known. Each denomination row receives the shared
 * counts map, and the caller supplies the resulting total and the signed gap diff. The card turns
 * that gap into a coloured status line. Two buttons act on the same map: one hands it, the target
 * and the coin toggle to CashFill, and the other empties it. The coin toggle is a MutableState
 * owned by the caller, so its open or closed choice outlives this composable.
 */
package com.mivilin.transidentity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// -----------------------------------------------------------------------------------------------
//  Contenu deplie de la carte de detail : billets + (option) pieces, total du detail,
//  ecart par rapport au montant cible de l'operation. Tout est FACULTATIF.
// -----------------------------------------------------------------------------------------------

@Composable
private fun AnimatedVisibilityScope.CashDetailCard(
    total: Long,
    diff: Long,
    counts: SnapshotStateMap<String, Int>,
    coins: MutableState<Boolean>,
    target: Long
) {
    Column(
        modifier = Modifier.padding(top = 10.dp)
    ) {
        Text(
            "Billets",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Note rows are always listed; coin rows only appear when the toggle is on, yet both write
        // into the same counts map.
        Cash.NOTES.forEach { d -> DenomRow(d, counts) }

        // Flipping the flag only changes what is shown: coin counts already entered stay in counts
        // when the section is hidden.
        TextButton(onClick = { coins.value = !coins.value }) {
            Text(
                if (coins.value) "▾ Masquer les pièces" else "▸ Ajouter aussi les pièces",
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
            )
        }
        AnimatedVisibility(visible = coins.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Pièces",
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Cash.COINS.forEach { d -> DenomRow(d, counts) }
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )

        // The weighted label takes the remaining width, which pushes the amount to the right edge
        // of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Total du détail", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(money(total), fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
        }
        // An empty or zero detail shows no status at all, so an untouched card never looks like an
        // error.
        if (total > 0L) {
            // A positive diff is read as a shortfall and a negative one as an excess, shown as its
            // absolute value: diff 20 gives "Il manque" with money(20), and diff -5 gives "dépasse
            // … de" with money(5); only exactly 0 counts as a match.
            val textE = if (diff == 0L) {
                "Le détail correspond au montant de l'opération" to Brand.deposit
            } else if (diff > 0L) {
                "Il manque ${money(diff)} par rapport au montant" to Brand.warn
            } else {
                "Le détail dépasse le montant de ${money(-diff)}" to Brand.danger
            }
            val fg = textE.second
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                // The icon has no content description because the text beside it carries the same
                // meaning.
                Icon(
                    imageVector = if (diff == 0L) Icons.Default.Check else Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = fg
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    textE.first,
                    color = fg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val shape = RoundedCornerShape(12.dp)
            // The lambda is rebuilt when target changes so the fill never uses a stale amount.
            // coins is passed as the state holder rather than its value, so it needs no key.
            val fillDetail = remember(counts, target) { { CashFill.fillDetailToTarget(counts, target, coins) } }
            OutlinedButton(
                onClick = fillDetail,
                modifier = Modifier.weight(1f),
                shape = shape
            ) { Text("Remplir ce montant", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Clearing removes every entry, coins included, even when the coin section is hidden.
            val clear = remember(counts) { { counts.clear() } }
            OutlinedButton(
                onClick = clear,
                modifier = Modifier.weight(1f),
                shape = shape
            ) { Text("Vider", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Tells the user that an incomplete or mismatched detail does not stop the operation from
        // being saved.
        Text(
            "Ce détail est facultatif : il ne bloque jamais l'enregistrement.",
            fontSize = 11.5.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
