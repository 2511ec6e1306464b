package com.mivilin.transidentity

import android.Manifest
import android.content.Context
import android.provider.Telephony
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Un SMS opérateur de la boîte de réception. */
private data class InboxSms(val sender: String, val body: String, val date: Long)

/** Choisir dans la boîte de réception un SMS opérateur, puis identifier le client. */
@Composable
fun PickScreen(go: (Screen) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    var granted by remember { mutableStateOf(hasPerm(ctx, Manifest.permission.READ_SMS)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.READ_SMS) }
    var list by remember { mutableStateOf<List<InboxSms>?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // The inbox is read once the permission is there, off the main thread.
    LaunchedEffect(granted) { if (granted) list = withContext(Dispatchers.IO) { readInbox(ctx) } }
    val all = rememberRecords()
    val known = remember(all) { all.mapNotNull { Store.txKey(it) }.toSet() }

    fun pick(s: InboxSms) {
        val r = Records.ingest(ctx, s.body, s.sender, "auto")
        if (r != null) { back(); go(Screen.Register(r.getString("id"))); return }
        // Not created: either not an operation, or the same transaction is already on the phone.
        val tx = SmsParser.parse(s.body, s.sender)
        val existing = tx?.let { Store.findByTx(it.network, it.txId) }
        when {
            existing == null -> msg = "Ce message n'est pas une opération reconnue."
            existing.optString("state") == "detected" -> { back(); go(Screen.Register(existing.getString("id"))) }
            else -> { back(); openDetail(go, existing)() }
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Choisir un SMS", back)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp)) {
            item {
                AppCard {
                    Text("Touchez le SMS Orange Money ou Moov Money de l'opération à enregistrer.", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton("Lire l'écran d'un autre téléphone", PickScanSmsClick(back, go))
                }
            }
            msg?.let { item { Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium) } }
            val l = list
            when {
                !granted -> item {
                    AppCard(Modifier.padding(top = 12.dp)) {
                        Text("L'accès aux SMS est nécessaire pour afficher vos messages.", fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        PrimaryButton("Autoriser la lecture des SMS", onClick = { launcher.launch(Manifest.permission.READ_SMS) })
                    }
                }
                l == null -> item { Text("Lecture des SMS…", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                l.isEmpty() -> item {
                    Text("Aucun SMS Orange Money ou Moov Money dans la boîte de réception.", Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> items(l) { s ->
                    val tx = remember(s) { SmsParser.parse(s.body, s.sender) }
                    AppCard(Modifier.padding(top = 8.dp), onClick = { pick(s) }) {
                        Row {
                            Text(networkName(SmsParser.senderNetwork(s.sender) ?: ""), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            Text(fmtTime(s.date), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        if (tx != null) {
                            Text((if (tx.kind == "deposit") "Dépôt" else "Retrait") + " · " + money(tx.amount), fontWeight = FontWeight.SemiBold)
                            if ("${tx.network}|${tx.txId}" in known)
                                Text("Déjà sur ce téléphone", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                        }
                        Text(s.body, maxLines = 3, overflow = TextOverflow.Ellipsis, fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** SMS de la boîte de réception envoyés par un opérateur, du plus récent au plus ancien. */
private fun readInbox(ctx: Context): List<InboxSms> {
    val out = ArrayList<InboxSms>()
    ctx.contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
        null, null, Telephony.Sms.DEFAULT_SORT_ORDER,
    )?.use { c ->
        while (c.moveToNext()) {
            val sender = c.getString(0) ?: continue
            if (SmsParser.senderNetwork(sender) != null) out += InboxSms(sender, c.getString(1) ?: "", c.getLong(2))
        }
    }
    return out
}
