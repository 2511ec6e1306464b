/*
 * Renders a collapsible card where the user counts the notes and coins handed over or received.
 * Per-denomination counts live in a SnapshotStateMap that the caller owns. CashDetailCard reads
 * this map to get the counted total and compares it with the entered amount, truncated to whole
 * units, to pick a colored status line. A two-tab switch chooses whether the note list or the coin
 * list is shown. Each DenomRow reads and writes one key of the same map through its StepButtons,
 * so every tap recomposes the card with a fresh total. The reset button empties the whole map.
 */
package com.mivilin.transidentity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless about counts: all edits go straight into the caller's map, so the caller keeps them
 * across recompositions and after this card leaves composition.
 */
@Composable
fun CashDetailCard(
    amount: Double,
    counts: SnapshotStateMap<String, Int>,
    startOpen: Boolean = false
) {
    // Computed only on first composition because remember has no keys. Later changes to startOpen
    // or counts never reopen or close the card. Only a header tap toggles it.
    var open by remember { mutableStateOf(startOpen || counts.isNotEmpty()) }
    // Preselects the coin tab when some coin already has a positive count. Reopening a card that
    // holds only coins then shows them instead of an all-zero note list.
    var coins by remember { mutableStateOf(Cash.COINS.any { (counts[it.key] ?: 0) > 0 }) }
    val total = Cash.total(counts)
    // toLong truncates toward zero, so an amount of 49.99 becomes a target of 49. Any amount below
    // 1 becomes 0 and falls into the "no target" status branches.
    val target = amount.toLong()
    // Positive means the counted cash is short of the target, negative means it is over. For
    // example, target 50 with total 70 gives diff -20.
    val diff = target - total
    AppCard {
        // The whole header row is the toggle, not just the arrow icon.
        Row(
            Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconBadge(Ic.wallet, Brand.warn)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Détail des billets remis", fontWeight = FontWeight.Bold)
                // With a target of 0 the subtitle describes the card as optional instead of
                // showing a total.
                Text(
                    if (target > 0) "Total saisi : ${money(target)}"
                    else "Facultatif : billets et pièces donnés ou reçus",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            Icon(
                if (open) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline
            )
        }
        AnimatedVisibility(visible = open) {
            Column(Modifier.padding(top = 10.dp)) {
                // Order matters: both target == 0 branches come first, so with no target the card
                // reports only the counted total and never a mismatch. For example, target 50 with
                // total 30 gives diff 20 and the "Il manque" message with money(20). Total 70
                // gives diff -20, and the else branch shows money(20) through -diff.
                val status: Triple<String, Color, ImageVector> = when {
                    target == 0L && total > 0L -> Triple(
                        "Total ${money(total)}", Brand.g700, Ic.check
                    )
                    target == 0L -> Triple(
                        "Aucun billet saisi", MaterialTheme.colorScheme.outline, Ic.help
                    )
                    diff == 0L -> Triple("Correspond au montant remis", Brand.ok, Ic.check)
                    diff > 0L -> Triple(
                        "Il manque ${money(diff)} pour atteindre le total",
                        Brand.danger,
                        Ic.alert
                    )
                    else -> Triple(
                        "${money(-diff)} de trop par rapport au total",
                        Brand.danger,
                        Ic.alert
                    )
                }
                val stAmount = status.first
                val stColor = status.second
                val stIcon = status.third
                // The status background reuses the status color at 14% alpha, so the banner tint
                // always matches its icon and text.
                Row(
                    Modifier.fillMaxWidth()
                        .background(stColor.copy(alpha = 0.14f), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(stIcon, contentDescription = null, tint = stColor, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stAmount, color = stColor, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                        .padding(4.dp)
                ) {
                    // Segmented control made of two equal-weight boxes. Only the selected one gets
                    // the surface background and primary text color, which marks it as active.
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                            .then(
                                if (!coins) Modifier.background(MaterialTheme.colorScheme.surface)
                                else Modifier
                            )
                            .clickable { coins = false }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "💵 Billets",
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = if (!coins) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                            .then(
                                if (coins) Modifier.background(MaterialTheme.colorScheme.surface)
                                else Modifier
                            )
                            .clickable { coins = true }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "🪙 Pièces",
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = if (coins) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Only the chosen kind of denomination is listed. Counts of the other kind stay in
                // the map and still count toward the total shown below.
                Column(Modifier.padding(top = 6.dp)) {
                    (if (coins) Cash.COINS else Cash.NOTES).forEach { d ->
                        DenomRow(d, counts)
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Comptés", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(
                        money(total),
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 17.sp,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // clear() removes every key, including the hidden tab's. Because the minus button
                // writes 0 rather than removing a key, the map can be non-empty while the total is
                // 0. In that case this button stays enabled.
                OutlinedButton(
                    onClick = { counts.clear() },
                    enabled = counts.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Brand.danger)
                ) { Text("Réinitialiser") }
            }
        }
    }
}

/**
 * One row per denomination: a label chip, the subtotal, and minus/plus steppers editing
 * counts[d.key]. An absent key reads as a count of 0.
 */
@Composable
internal fun DenomRow(d: Cash.Denom, counts: SnapshotStateMap<String, Int>) {
    val n = counts[d.key] ?: 0
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Coins and notes get different chip tints so the two lists stay easy to tell apart.
        Surface(
            modifier = Modifier.width(96.dp),
            shape = RoundedCornerShape(10.dp),
            color = (if (d.coin) Brand.gold else Brand.g700).copy(alpha = 0.14f)
        ) {
            Text(
                Cash.label(d),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.weight(1f))
        // The subtotal appears only for a positive count. The count is widened to Long before
        // multiplying, so the product is computed in Long arithmetic.
        if (n > 0) {
            Text(
                money(n.toLong() * d.value),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(end = 8.dp)
            )
        }
        // Disabled at 0, and coerceAtLeast keeps the stored value from going below 0. Stepping
        // down from 1 stores 0 rather than removing the key.
        StepButton("−", n > 0) { counts[d.key] = (n - 1).coerceAtLeast(0) }
        Text(
            n.toString(),
            modifier = Modifier.width(38.dp),
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        // The plus button is disabled once the count reaches 9999, so taps can never push a count
        // past 9999.
        StepButton("+", n < 9999) { counts[d.key] = n + 1 }
    }
}

/**
 * A circular 40dp tap target whose enabled flag drives both the colors and the clickable, so a
 * grayed-out button also ignores taps.
 */
@Composable
private fun StepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape)
            .background(
                if (enabled) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (enabled) MaterialTheme.colorScheme.onPrimaryContainer
            else MaterialTheme.colorScheme.outline,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
