package com.mivilin.transidentity

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Onglet Opérations : recherche, filtres par type et par réseau, puis la liste. */
@Composable
fun OpsTab(nav: (Screen) -> Unit, recs: List<JSONObject>) {
    val q = OpsFilter.query
    val kind = OpsFilter.kind
    val net = OpsFilter.network
    val list = recs.filter {
        (kind == "all" || it.optString("kind") == kind) &&
            (net == "all" || it.optString("network") == net) && matchesQuery(it, q)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { with(OpsItemContent(q)) { Content() } }
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    FilterChip(kind == "all", OpsKindAll, { Text("Tout") })
                    FilterChip(kind == "deposit", OpsKindDeposit, { Text("Dépôts") })
                    FilterChip(kind == "withdrawal", OpsKindWithdrawal, { Text("Retraits") })
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    FilterChip(net == "all", OpsNetworkAll, { Text("Tous réseaux") })
                    for (n in listOf("orange", "moov", "telecel")) {
                        FilterChip(net == n, { OpsFilter.network = n }, { Text(networkName(n)) })
                    }
                }
                Text("${list.size} opération(s)", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        items(list, key = { it.optString("id") }) { r ->
            Column(Modifier.padding(horizontal = 16.dp)) { TxRow(tx = r, onClick = openDetail(nav, r)) }
        }
        if (list.isEmpty()) item {
            Text("Aucune opération ne correspond.", Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
