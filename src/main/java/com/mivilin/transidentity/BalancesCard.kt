package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Soldes par réseau : for each network, the balance read in the given record (the latest SMS that
 * carried one) and the time of that SMS.
 */
@Composable
fun BalancesCard(balances: List<Pair<String, JSONObject>>) {
    AppCard(Modifier.padding(vertical = 5.dp), padding = 14.dp) {
        Text("Soldes", fontWeight = FontWeight.Bold)
        balances.forEach { (net, r) ->
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                NetworkLogo(net, 32.dp)
                Spacer(Modifier.width(10.dp))
                Text(networkName(net), Modifier.weight(1f), fontSize = 13.sp)
                Column(horizontalAlignment = Alignment.End) {
                    Text(money(r.optDouble("balance", 0.0)), fontWeight = FontWeight.ExtraBold)
                    Text("au ${fmtTime(recMillis(r))}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        }
    }
}
