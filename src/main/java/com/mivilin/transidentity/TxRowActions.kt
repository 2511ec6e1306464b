/*
 * Puts two buttons under a transaction entry: one opens its detail screen, and the other marks it
 * skipped. Skipping posts the network, tx_id and amount on the IO dispatcher. Separately, it
 * changes the record locally, saves it through Store and signals Bus.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import com.mivilin.registre.core.Api

@Composable
internal fun ColumnScope.TxRowActions(nav: (Screen)->Unit, r: JSONObject, sc: CoroutineScope) {
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { nav(Screen.Detail(r.getString("id"))) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Traiter") }
        OutlinedButton(onClick = {
            val id = r.getString("id"); sc.launch(Dispatchers.IO) {
            // Any exception is swallowed. A failed post leaves the local skipped state in place,
            // and missing fields are sent as "" or NaN.
            try { Api.post("/trans/skip", JSONObject().put("network", r.optString("network"))
                .put("tx_id", r.optString("tx_id")).put("amount", r.optDouble("amount"))) } catch (_: Exception) {}
        }; r.put("state","skipped"); Store.put(r); Bus.bump() }, shape = RoundedCornerShape(12.dp)) { Text("Ignorer") }
    }
}
