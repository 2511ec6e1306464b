package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.drop

/** Détail d'une opération : reçu, client, détail des billets et demande de correction. */
@Composable
fun DetailScreen(id: String, go: (Screen) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick = Bus.tick.intValue
    val r = remember(id, tick) { Store.get(id) }
    val dialog = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val counts = remember(id) { mutableStateMapOf<String, Int>().also { Cash.fromJson(Store.get(id)?.optJSONObject("cash"), it) } }

    // Every change of the cash detail is stored. Once the operation is on the server, the change is
    // marked cash_dirty, which the next sync sends again.
    LaunchedEffect(id) {
        snapshotFlow { counts.toMap() }.drop(1).collect { m ->
            val rec = Store.get(id) ?: return@collect
            val cash = Cash.toJson(m)
            if (cash != null) rec.put("cash", cash) else rec.remove("cash")
            if (rec.optString("state") == "synced") rec.put("cash_dirty", true)
            Store.put(rec)
            Bus.bump()
            if (rec.optBoolean("cash_dirty")) SyncScheduler.kick(ctx)
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Détail de l'opération", back)
        if (r == null) {
            Text("Cette opération n'est plus sur ce téléphone.", Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        val person = r.optJSONObject("person")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            AppCard {
                Text((if (r.optString("kind") == "deposit") "Dépôt" else "Retrait") + " · " + networkName(r.optString("network")),
                    fontWeight = FontWeight.Bold)
                Text(money(r.optDouble("amount", 0.0)), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                InfoLine("Date", r.optString("tx_time").ifEmpty { fmtTime(r.optLong("created")) })
                InfoLine("N° de transaction", r.optString("tx_id"))
                InfoLine("Nom dans le SMS", r.optString("sms_name").ifEmpty { null })
                InfoLine("Téléphone", r.optString("cp_phone").ifEmpty { null })
                if (r.has("commission")) InfoLine("Commission", money(r.optDouble("commission", 0.0)))
                InfoLine("Statut", stateLabel(r.optString("state")))
            }
            Spacer(Modifier.height(12.dp))
            AppCard {
                Text("Client", fontWeight = FontWeight.Bold)
                when {
                    person != null -> {
                        InfoLine("Nom", (person.optString("last_name") + " " + person.optString("first_names")).trim())
                        InfoLine("N° de carte", person.optString("card_serial").ifEmpty { null })
                        InfoLine("Né(e) le", person.optString("birth_date").ifEmpty { null })
                    }
                    r.optString("no_id_reason").isNotEmpty() -> {
                        InfoLine("Sans pièce", r.optString("no_id_reason"))
                        InfoLine("Présenté par", r.optString("presenter_name").ifEmpty { null })
                    }
                    else -> Text("Client pas encore identifié.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (r.optString("name_match") == "different")
                    Text("Le nom du client ne correspond pas au nom du SMS.", color = Brand.warn, fontSize = 12.5.sp)
            }
            // Note, server error and sync remark, when there is one.
            listOf(r.optString("note"), r.optString("error"), r.optString("sync_note")).filter { it.isNotEmpty() }.forEach {
                Text(it, Modifier.padding(top = 8.dp), fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(12.dp))
            CashDetailCard(r.optDouble("amount", 0.0), counts)
            if (msg.value.isNotEmpty()) Text(msg.value, Modifier.padding(top = 10.dp), fontWeight = FontWeight.Medium)
        }
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (r.optString("state") == "detected") PrimaryButton("Identifier le client", onClick = { go(Screen.Register(id)) })
                clientKey(r)?.let { k -> SecondaryButton("Voir le client", onClick = { go(Screen.Client(k)) }) }
                SecondaryButton("Partager le reçu", onClick = { shareReceipt(ctx, r) })
                // A correction concerns an operation already on the server.
                if (r.has("server_id")) SecondaryButton("Demander une correction", onClick = { dialog.value = true })
            }
        }
    }

    if (dialog.value && r != null) {
        AlertDialog(
            onDismissRequest = DetailDismissClick(dialog),
            title = { Text("Demande de correction", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    Text("L'administration vérifiera la demande avant de corriger l'opération.", fontSize = 13.sp)
                    AppField("Nom correct de la personne présente", newName.value, DetailNewNameChanged(newName))
                    AppField("Motif de la correction", reason.value, DetailReasonChanged(reason))
                }
            },
            confirmButton = { TextButton(DetailSubmitClick(scope, dialog, r, newName, reason, msg)) { Text("Envoyer") } },
            dismissButton = { TextButton(DetailDismissClick(dialog)) { Text("Annuler") } },
        )
    }
}

/** Libellé d'un état d'enregistrement. */
private fun stateLabel(state: String): String = when (state) {
    "detected" -> "À identifier"
    "pending" -> "En attente d'envoi"
    "synced" -> "Enregistrée"
    "conflict" -> "Refusée par le serveur"
    "skipped" -> "Ignorée"
    else -> state
}
