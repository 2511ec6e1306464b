package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Identification du client d'une opération : scan de la carte ou saisie de ses champs, client
 * déjà connu, ou opération sans pièce avec son motif. L'enregistrement passe ensuite « pending ».
 */
@Composable
fun RegisterScreen(id: String, back: () -> Unit) {
    val ctx = LocalContext.current
    val rec = remember(id) { Store.get(id) }
    val f = remember { mutableStateMapOf<String, String>() }
    val cardType = remember { mutableStateOf("cnib") }
    val hasData = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    val manual = remember { mutableStateOf(false) }
    val signature = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf<JSONObject?>(null) }
    val showLink = remember { mutableStateOf(false) }
    val linkQuery = remember { mutableStateOf("") }
    val declined = remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("") }
    val presenter = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    val counts = remember { mutableStateMapOf<String, Int>().also { Cash.fromJson(rec?.optJSONObject("cash"), it) } }
    var error by remember { mutableStateOf<String?>(null) }
    val clients = remember { clientsOf(Store.all()) }

    if (rec == null) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            TopBar("Identifier le client", back)
            Text("Cette opération n'est plus sur ce téléphone.", Modifier.padding(24.dp))
        }
        return
    }

    if (scanning.value) {
        CnibScanner(
            onDone = { c, bytes ->
                fillCard(f, cardType, signature, c)
                if (bytes != null) photo.value = bytes
                hasData.value = true; editing.value = false; scanning.value = false
            },
            onManual = { c ->
                fillCard(f, cardType, signature, c)
                EnableManualEditing(manual, editing).invoke()
                scanning.value = false
            },
            onCancel = { scanning.value = false },
        )
        return
    }

    fun save() {
        val r = Store.get(id) ?: return
        val c = chosen.value
        when {
            c != null -> {
                val p = JSONObject(c.toString())
                // A client already known to the server is linked by its id, not sent again.
                if (p.has("person_id")) r.put("person_id", p.getLong("person_id"))
                p.remove("person_id")
                r.put("person", p)
                r.remove("no_id_reason")
            }
            declined.value -> {
                if (reason.value.isBlank()) { error = "Indiquez pourquoi le client n'a pas de pièce."; return }
                r.put("no_id_reason", reason.value.trim())
                r.put("presenter_name", presenter.value.trim())
                r.remove("person")
            }
            hasData.value || manual.value -> {
                val missing = RequiredFields.forType(cardType.value).filter { f[FIELD_KEYS[it]].isNullOrBlank() }
                if (missing.isNotEmpty()) {
                    error = "À compléter : " + missing.joinToString(", ") { RequiredFields.label(it, cardType.value) }
                    return
                }
                r.put("person", personOf(f, cardType.value, signature.value))
                r.remove("no_id_reason")
                photo.value?.let { Store.savePhoto(id, it); r.put("has_photo", true) }
            }
            else -> { error = "Scannez la carte, saisissez ses informations, choisissez un client connu ou indiquez pourquoi il n'a pas de pièce."; return }
        }
        val cash = Cash.toJson(counts)
        if (cash != null) r.put("cash", cash) else r.remove("cash")
        r.put("state", "pending")
        r.remove("error")
        Store.put(r)
        Bus.bump()
        SyncScheduler.kick(ctx)
        back()
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Identifier le client", back)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // ---- L'opération ----
            AppCard {
                Text((if (rec.optString("kind") == "deposit") "Dépôt" else "Retrait") + " · " + networkName(rec.optString("network")),
                    fontWeight = FontWeight.Bold)
                Text(money(rec.optDouble("amount", 0.0)), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                InfoLine("Nom dans le SMS", rec.optString("sms_name").ifEmpty { null })
                InfoLine("Téléphone", rec.optString("cp_phone").ifEmpty { null })
                InfoLine("N° de transaction", rec.optString("tx_id"))
                InfoLine("Date", rec.optString("tx_time").ifEmpty { fmtTime(rec.optLong("created")) })
            }

            // ---- Le client ----
            SectionTitle("Client", Modifier.padding(top = 10.dp))
            val c = chosen.value
            when {
                c != null -> AppCard {
                    Text("Client déjà connu", fontWeight = FontWeight.Bold)
                    InfoLine("Nom", (c.optString("last_name") + " " + c.optString("first_names")).trim())
                    InfoLine("N° de carte", c.optString("card_serial").ifEmpty { null })
                    InfoLine("Né(e) le", c.optString("birth_date").ifEmpty { null })
                    TextButton(onClick = { setChosen(chosen, null) }) { Text("Choisir un autre client") }
                    TextButton(onClick = ResetChoiceAndDecline(chosen, declined)) { Text("Le client n'a pas sa pièce") }
                }
                declined.value -> AppCard {
                    Text("Opération sans pièce d'identité", fontWeight = FontWeight.Bold)
                    AppField("Motif *", reason.value, { reason.value = it; error = null })
                    AppField("Nom de la personne présente", presenter.value, { presenter.value = it })
                    TextButton(onClick = { setDeclined(declined, false) }) { Text("Identifier le client") }
                }
                showLink.value -> AppCard {
                    Text("Client déjà connu", fontWeight = FontWeight.Bold)
                    AppField("Nom ou n° de carte", linkQuery.value, UpdateLinkQuery(linkQuery))
                    val q = linkQuery.value.trim().unaccent().lowercase()
                    clients.filter { q.isEmpty() || "${it.name} ${it.cnib}".unaccent().lowercase().contains(q) }.take(20).forEach { agg ->
                        AppCard(Modifier.padding(vertical = 3.dp), onClick = ConfirmLinkedPerson(agg, chosen, showLink, linkQuery)) { ClientCardContent(agg) }
                    }
                    if (clients.isEmpty()) Text("Aucun client identifié sur ce téléphone.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton(onClick = { setShowLink(showLink, false) }) { Text("Fermer") }
                }
                hasData.value || manual.value -> {
                    AppCard { Column { CardInfoContent(!editing.value, cardType, f, hasData, editing, scanning) } }
                    photo.value?.let { Text("Photo de la carte jointe.", Modifier.padding(top = 6.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    AppCard(Modifier.padding(top = 12.dp)) {
                        Text("Signature", fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(signature.value == "signed", SetSignatureSigned(signature), { Text("Le client a signé") })
                            FilterChip(signature.value == "illiterate", SetSignatureIlliterate(signature), { Text("Ne sait pas signer") })
                        }
                        if (signature.value.isNotEmpty()) TextButton(onClick = ClearSignature(signature)) { Text("Effacer le choix") }
                    }
                }
                else -> {
                    // Known clients whose name matches the SMS name are offered first.
                    val smsName = rec.optString("sms_name")
                    val participants = remember(clients) {
                        clients.filter { smsName.isNotBlank() && SmsParser.nameMatch(smsName, it.name) == "same" }
                            .mapNotNull { personFromClient(it) }.take(3)
                    }
                    participants.forEach { p ->
                        AppCard(Modifier.padding(vertical = 3.dp), onClick = ChooseParticipant(p, chosen)) {
                            Text((p.optString("last_name") + " " + p.optString("first_names")).trim(), fontWeight = FontWeight.Bold)
                            Text("Client connu au même nom · " + p.optString("card_serial").ifEmpty { p.optString("nip") },
                                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PrimaryButton("Scanner la carte", StartScanning(scanning))
                        SecondaryButton("Saisir les informations de la carte", EnableManualEditing(manual, editing))
                        SecondaryButton("Client déjà connu", { setShowLink(showLink, true) })
                        SecondaryButton("Le client n'a pas sa pièce", DeclineChoice(declined))
                    }
                }
            }

            // ---- Billets ----
            Spacer(Modifier.height(12.dp))
            CashDetailCard(rec.optDouble("amount", 0.0), counts)
            error?.let { Text(it, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium) }
        }
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            Box(Modifier.padding(16.dp)) { PrimaryButton("Enregistrer", icon = Icons.Default.Check, onClick = { save() }) }
        }
    }
}

/** Champ requis (RequiredFields) → clé du formulaire de CardInfoContent. */
private val FIELD_KEYS = mapOf(
    "last_name" to "last", "first_names" to "first", "card_serial" to "serial", "matricule" to "matricule",
    "birth_date" to "bd", "issued_at" to "issued", "expires_at" to "expires",
)

/** Reports a card reading into the form. Blank readings keep what the form already holds. */
private fun fillCard(f: SnapshotStateMap<String, String>, cardType: MutableState<String>, sig: MutableState<String>, c: Cnib) {
    listOf(
        "last" to c.lastName, "first" to c.firstNames, "bd" to c.birthDate, "bp" to c.birthPlace, "sex" to c.sex,
        "serial" to c.serial, "issued" to c.issued, "expires" to c.expires, "nip" to c.nip,
        "matricule" to c.matricule, "grade" to c.grade, "blood" to c.blood, "height" to c.height,
    ).forEach { (k, v) -> if (v.isNotBlank()) f[k] = v }
    if (c.cardType.isNotBlank()) cardType.value = c.cardType
    if (c.signature.isNotBlank()) sig.value = c.signature
}

/** La personne telle que Syncer l'envoie : champs de la carte, et extra pour le reste. */
private fun personOf(f: Map<String, String>, cardType: String, signature: String): JSONObject {
    val v = { k: String -> f[k].orEmpty().trim() }
    val extra = JSONObject()
    listOf("matricule", "grade", "blood", "height").forEach { k -> if (v(k).isNotEmpty()) extra.put(k, v(k)) }
    if (signature.isNotEmpty()) extra.put("signature", signature)
    return JSONObject()
        .put("nip", v("nip")).put("last_name", v("last")).put("first_names", v("first"))
        .put("birth_date", v("bd")).put("birth_place", v("bp")).put("sex", v("sex"))
        .put("card_serial", v("serial")).put("issued", v("issued")).put("expires", v("expires"))
        .put("card_type", cardType)
        .apply { if (extra.length() > 0) put("extra", extra) }
}

/** Person of a known client, from their latest record, with the server's person_id when known. */
internal fun personFromClient(client: ClientAgg): JSONObject? {
    val r = client.recs.firstOrNull { it.has("person") } ?: return null
    val p = JSONObject(r.getJSONObject("person").toString())
    if (r.has("person_id")) p.put("person_id", r.getLong("person_id"))
    return p
}

// ---- États de l'écran, modifiés par ses actions ----
internal fun setSignature(s: MutableState<String>, v: String) { s.value = v }
internal fun setChosen(s: MutableState<JSONObject?>, v: JSONObject?) { s.value = v }
internal fun setShowLink(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setLinkQuery(s: MutableState<String>, v: String) { s.value = v }
internal fun setDeclined(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setScanning(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setManual(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
