/*
 * Lays out the dashboard's top section as one padded column: an add card, an update card,
 * conditional notices, an optional status line, balances and a row of quick actions. Data comes in
 * from the caller; msgState and syncingState are handed to the sync action, and the status line
 * reads msgState.value, so the line recomposes whenever that state changes. All navigation goes
 * through nav, which the add card and the first three quick actions receive.
 */
package com.mivilin.transidentity

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun DashboardTabItems(nav: (Screen) -> Unit, smsOk: Boolean, balances: List<Pair<String, JSONObject>>, permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, ctx: Context, msgState: MutableState<String?>, syncingState: MutableState<Boolean>, scope: CoroutineScope) {
    // Only horizontal padding is applied here; vertical gaps come from each child's own padding.
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(10.dp))
        AppCard(modifier = Modifier.padding(vertical = 6.dp), onClick = { DashboardAddCard(nav) }, elevation = 14.dp) { DashboardAddCardContent() }
        UpdateCard()
        // Shown only while smsOk is false; permLauncher and ctx are forwarded to the banner
        // content.
        if (!smsOk) AppCard(modifier = Modifier.padding(vertical = 5.dp), color = MaterialTheme.colorScheme.errorContainer) { DashboardPermissionBanner(permLauncher, ctx) }
        // Reads Prefs.smsReader directly rather than smsOk, so this notice and the error banner
        // can appear together.
        if (!Prefs.smsReader) AppCard(modifier = Modifier.padding(vertical = 5.dp), color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)) { Text("ℹ️ Lecteur de SMS non installé : récupération des rendez-vous désactivée. Vous pouvez le réinstaller à tout moment dans Modifier mes informations.", fontSize = 12.sp) }
        // A null message hides the line; any non-null string, even an empty one, still renders a
        // Text.
        msgState.value?.let { Text(it, modifier = Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        // An empty list skips the card entirely instead of drawing an empty one.
        if (balances.isNotEmpty()) BalancesCard(balances)
        // Each of the four actions takes weight 1f, so each gets a quarter of the width left after
        // the 8dp gaps.
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            QuickAction("Choisir un SMS", Ic.sms, Modifier.weight(1f)) { DashboardSmsPick(nav) }
            QuickAction("Saisie manuelle", Icons.Default.Edit, Modifier.weight(1f)) { DashboardManualEntry(nav) }
            QuickAction("Mes clients", Icons.Default.Person, Modifier.weight(1f)) { DashboardClients(nav) }
            // Only this action receives the mutable states and the coroutine scope; the other
            // three receive only nav.
            QuickAction("Synchroniser", Icons.Default.Refresh, Modifier.weight(1f)) { DashboardSyncAction(syncingState, scope, msgState) }
        }
    }
}
