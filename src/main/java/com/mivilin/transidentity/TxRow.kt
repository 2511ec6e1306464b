package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Une opération dans une liste : réseau, client, montant signé et heure. The client is the card
 * holder once identified, else the name or number read in the SMS. trailing, when given, is drawn
 * under the row inside the same card.
 */
@Composable
fun TxRow(tx: JSONObject, trailing: (@Composable ColumnScope.() -> Unit)? = null, onClick: () -> Unit) {
    val person = tx.optJSONObject("person")
    val who = listOf(
        person?.let { "${it.optString("last_name")} ${it.optString("first_names")}".trim() } ?: "",
        tx.optString("presenter_name"), tx.optString("sms_name"), tx.optString("cp_phone"),
    ).firstOrNull { it.isNotBlank() } ?: "Client inconnu"
    val deposit = tx.optString("kind") == "deposit"
    AppCard(Modifier.padding(vertical = 4.dp), onClick = onClick, padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NetworkLogo(tx.optString("network"), 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(who, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${if (deposit) "Dépôt" else "Retrait"} · ${fmtTime(recMillis(tx))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Text((if (deposit) "+" else "−") + money(tx.optDouble("amount", 0.0)),
                color = if (deposit) Brand.deposit else Brand.withdraw, fontWeight = FontWeight.Bold)
        }
        // The reason the server refused the record, shown on the rows to correct.
        tx.optString("error").takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(top = 6.dp), color = Brand.danger, fontSize = 12.sp)
        }
        trailing?.invoke(this)
    }
}
