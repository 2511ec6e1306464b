/*
 * Runs a mobile-money deposit screen that turns a client number, network, SIM and amount into a
 * USSD code and hands it to the phone to execute. The number is normalized by NetHint.norm, and a
 * guess from records and config picks the network unless a tile was tapped; the network then picks
 * the SIM unless one was chosen by hand. "Déposer" runs validate, a dialog shows the built code,
 * and confirming either launches at once or first requests CALL_PHONE and resumes through the
 * launchNow flag. A successful launch swaps the form for a success view. The internal overloads
 * run the same validation and launch over MutableState holders.
 */
package com.mivilin.transidentity

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ============================== En-tête marque ============================== */

@Composable
fun NetworkLogo(network: String, size: Dp = 56.dp) {
    // Any value other than "orange" or "moov", including "telecel" and unknown strings, falls back
    // to the telecel colour and label.
    val (color, label) = when (network) {
        "orange" -> Brand.orange to "orange"
        "moov" -> Brand.moov to "moov"
        else -> Brand.telecel to "telecel"
    }
    // Corner radius is a sixth of the size, so a 56dp logo gets about 9.3dp corners, close to the
    // 9dp dimming overlay drawn by NetworkTile.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 6f))
            .background(color),
        contentAlignment = Alignment.BottomStart,
    ) {
        // The label's size in sp is 20% of the dp size, for example 56dp gives 11.2sp and 34dp
        // gives 6.8sp.
        Text(
            label,
            color = Color.White,
            fontSize = (size.value * 0.20f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = size / 10f, bottom = size / 12f),
        )
        // Only the moov logo gets an extra orange dot in the top corner, one fifth of the logo
        // size.
        if (network == "moov") {
            Box(
                Modifier.align(Alignment.TopEnd).padding(size / 10f).size(size / 5f)
                    .clip(CircleShape).background(Brand.orange),
            )
        }
    }
}

/* ============================== Sélecteur de réseau ============================== */

@Composable
private fun NetworkTile(
    net: String,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    hint: String?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A selected tile gets a 2dp primary border, and an unselected one gets a 1dp outline.
    val border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
    else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    // Clipping before clickable keeps the touch ripple inside the rounded shape, and a disabled
    // tile ignores taps, which is how the Telecel tile stays inert.
    Surface(
        shape = RoundedCornerShape(16.dp),
        border = border,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surface,
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                NetworkLogo(net, 56.dp)
                // The 60% white overlay dims the logo of a disabled tile.
                if (!enabled) {
                    Box(Modifier.size(56.dp).clip(RoundedCornerShape(9.dp)).background(Color.White.copy(alpha = .6f)))
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                label, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
            )
            // An explicit hint wins; otherwise a selected tile says "Sélectionné", and an
            // unselected one shows a single space so every tile keeps the same height.
            Text(
                hint ?: if (selected) "Sélectionné" else " ",
                fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            )
        }
    }
}

/* ============================== Écran ============================== */

@Composable
fun DepositScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    val records = rememberRecords()
    // Starts from the locally loaded config so codes can be built before the refresh below
    // finishes.
    var cfg by remember { mutableStateOf(UssdConfig.load()) }

    var phone by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }

    // Réseau à créditer : détecté depuis le numéro (surchargeable). Telecel est listé mais désactivé.
    var network by remember { mutableStateOf<String?>(null) }
    // Becomes true when a network tile is tapped, which stops the number-based guess from
    // overwriting the choice until "Nouveau dépôt" resets it.
    var netManual by remember { mutableStateOf(false) }

    // SIM à utiliser (SIM 1 / SIM 2). Auto-choisie selon le réseau ; surchargeable.
    var sims by remember { mutableStateOf(emptyList<SimInfo>()) }
    var simId by remember { mutableStateOf<Int?>(null) }
    // Becomes true when a SIM is picked by hand; tapping a network tile clears it so the SIM
    // follows the new network.
    var simManual by remember { mutableStateOf(false) }

    var launched by remember { mutableStateOf<String?>(null) } // code lancé (écran de succès)
    // Incremented on every READ_PHONE_STATE result, granted or not, so the SIM list effect runs
    // again.
    var permTick by remember { mutableIntStateOf(0) }
    var launchNow by remember { mutableStateOf(false) } // déclenche le lancement après autorisation d'appel
    var error by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }

    // The result is ignored; the permission itself is checked again through hasPerm on the next
    // composition.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permTick++ }
    // A grant only sets launchNow, so the launch happens in the effect below and reads the current
    // composition's state rather than values captured here.
    val callLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchNow = true else error = "L'autorisation d'appel est nécessaire pour lancer le code de dépôt."
    }
    // Refreshes the config from the server off the main thread after the first composition; on
    // failure refresh falls back to the cached one. The result replaces the initial value.
    LaunchedEffect(Unit) { cfg = withContext(Dispatchers.IO) { refreshUssdConfig() } }
    // Runs once at start and again after each permission answer, listing SIMs off the main thread.
    LaunchedEffect(permTick) { sims = withContext(Dispatchers.IO) { listSims(ctx) } } // liste mise à jour selon l'autorisation

    // Null while the typed number does not normalize, and that null blocks the guess, the code and
    // validation.
    val norm = NetHint.norm(phone)
    // Recomputed only when the normalized number, records or config change; first is the network
    // key and second is the text shown in parentheses after the detected network.
    val guess = remember(norm, records, cfg) { norm?.let { NetHint.guessFromRecords(records, it, cfg) } }
    // With no guess and no manual choice the network goes back to null, so deleting digits clears
    // an auto-detected network.
    LaunchedEffect(guess) { if (!netManual) network = guess?.first }            // réseau auto depuis le numéro
    // Picks the first SIM on the chosen network, otherwise the only SIM when exactly one exists,
    // otherwise null. For example, with SIMs on orange and moov and network "moov" the moov SIM's
    // subId is chosen; with two SIMs and no match, simId stays null and validate asks for a
    // choice.
    LaunchedEffect(network, sims) { if (!simManual) simId = sims.firstOrNull { it.network == network }?.subId ?: sims.singleOrNull()?.subId }

    // Non-digits are dropped, so "5 000" gives 5000; an empty field or a digit string too long for
    // Long gives null.
    val amt = amount.filter { it.isDigit() }.toLongOrNull()
    // Null when no SIM is chosen or the chosen subId is not in the current list.
    val sim = sims.firstOrNull { it.subId == simId }

    // Lancement différé, une fois l'autorisation d'appel accordée.
    LaunchedEffect(launchNow) {
        // The flag is cleared before launching so that a later grant, which sets it true again,
        // changes the key and reruns this effect.
        if (launchNow) {
            launchNow = false
            doLaunch(ctx, sim, norm, amt, network, cfg, { launched = it }, { error = it })
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Effectuer un dépôt", back)

        // A non-null launched code means the last launch succeeded, so the success view replaces
        // the form.
        if (launched != null) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(24.dp))
                Box(
                    Modifier.size(96.dp).clip(CircleShape).background(Brand.deposit),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.CheckCircle, null, Modifier.size(64.dp), tint = Color.White) }
                Spacer(Modifier.height(14.dp))
                Text("Code lancé", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text(launched ?: "", Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(14.dp))
                AppCard { Text("Suivez les instructions affichées par le téléphone pour terminer le dépôt.", fontSize = 13.sp) }
            }
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clearing netManual and network lets detection work again for the next
                    // number; simManual is cleared so the SIM auto-pick resumes, while cfg and the
                    // SIM list are kept.
                    PrimaryButton("Nouveau dépôt", { launched = null; phone = ""; amount = ""; netManual = false; simManual = false; network = null })
                    SecondaryButton("Terminer", back)
                }
            }
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                // ---- Numéro du client ----
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) { IconBadge(Icons.Default.Phone); Spacer(Modifier.width(12.dp)); Text("Numéro du client", fontWeight = FontWeight.Bold) }
                    // Supporting text appears as soon as a non-empty number does not normalize,
                    // but the error state only once 8 or more digits are typed, so "7012" shows
                    // the hint without red styling.
                    AppField("Numéro (8 chiffres)", phone, { phone = it; error = null }, keyboardType = KeyboardType.Phone,
                        isError = phone.isNotEmpty() && norm == null && phone.filter { it.isDigit() }.length >= 8,
                        supporting = if (phone.isNotEmpty() && norm == null) "8 chiffres attendus" else null)
                    // The detected line appears only while the choice is automatic; the warning
                    // appears only when nothing was guessed and no network is chosen yet.
                    when {
                        norm != null && guess != null && !netManual ->
                            Text("Réseau détecté : ${networkName(guess.first)} (${guess.second})", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
                        norm != null && guess == null && network == null ->
                            Text("Réseau non reconnu : choisissez-le ci-dessous.", fontSize = 12.sp, color = Brand.warn, fontWeight = FontWeight.Medium)
                    }
                }

                // ---- Choix du réseau (les 3) ----
                SectionTitle("Réseau", Modifier.padding(top = 10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // A tap sets the network, marks it as manual and clears simManual so the SIM
                    // effect re-picks for this network.
                    NetworkTile("orange", "Orange Money", selected = network == "orange", enabled = true,
                        hint = if (guess?.first == "orange" && !netManual) "Détecté" else null, modifier = Modifier.weight(1f)) {
                        network = "orange"; netManual = true; simManual = false
                    }
                    NetworkTile("moov", "Moov Money", selected = network == "moov", enabled = true,
                        hint = if (guess?.first == "moov" && !netManual) "Détecté" else null, modifier = Modifier.weight(1f)) {
                        network = "moov"; netManual = true; simManual = false
                    }
                    // Telecel is never selected and its click does nothing; validate also rejects
                    // "telecel".
                    NetworkTile("telecel", "Telecel", selected = false, enabled = false, hint = "Bientôt", modifier = Modifier.weight(1f)) {}
                }

                // ---- SIM (SIM 1 / SIM 2) ----
                SectionTitle("SIM à utiliser", Modifier.padding(top = 10.dp))
                // The permission is read on each composition, and the permTick change after a
                // grant triggers the recomposition that reveals the list.
                if (!hasPerm(ctx, Manifest.permission.READ_PHONE_STATE)) {
                    AppCard {
                        Text("Pour afficher vos cartes SIM (SIM 1, SIM 2) et choisir la bonne, autorisez l'accès à l'état du téléphone.", fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        PrimaryButton("Autoriser la détection des SIM", { permLauncher.launch(Manifest.permission.READ_PHONE_STATE) })
                    }
                } else if (sims.isNotEmpty()) {
                    // Both the card and its radio button set the same SIM and mark the choice as
                    // manual.
                    sims.forEach { si ->
                        val selected = simId == si.subId
                        AppCard(
                            modifier = Modifier.padding(vertical = 3.dp),
                            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                            elevation = 12.dp,
                            onClick = { simId = si.subId; simManual = true },
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected, onClick = { simId = si.subId; simManual = true })
                                Column(Modifier.weight(1f)) {
                                    Text("SIM ${si.slot} · ${si.carrier}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                    Text(
                                        when {
                                            // With a null handle, Ussd.launch receives no SIM
                                            // handle.
                                            si.handle == null -> "Le téléphone pourra demander la SIM à l'appel"
                                            else -> "Prête"
                                        },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp,
                                    )
                                }
                                si.network?.let { NetworkLogo(it, 34.dp) }
                            }
                        }
                    }
                    // Avertissement si aucune SIM du réseau choisi n'est présente.
                    val matching = sims.any { it.network == network }
                    // Warns only for a chosen orange or moov network that no listed SIM reports.
                    // substringBefore(' ') keeps the first word of the network name.
                    if (network != null && network != "telecel" && !matching)
                        Text("Aucune SIM ${networkName(network!!).substringBefore(' ')} détectée dans ce téléphone : vérifiez votre choix.", Modifier.padding(top = 6.dp), color = Brand.warn, fontSize = 12.5.sp)
                } else {
                    AppCard { Text("Aucune SIM détectée.", fontSize = 13.sp) }
                }

                // ---- Montant ----
                SectionTitle("Montant du dépôt", Modifier.padding(top = 10.dp))
                AppCard {
                    AppField("Montant (FCFA)", amount, { amount = it; error = null }, keyboardType = KeyboardType.Number)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // A chip replaces the amount with the plain digit string of its value.
                        listOf(1000L, 2000L, 5000L, 10000L, 20000L, 50000L).forEach { v -> AssistChip(onClick = { amount = v.toString() }, label = { Text("$v") }) }
                    }
                }
                error?.let { Text(it, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium) }

                AppCard(Modifier.padding(top = 12.dp), containerColor = MaterialTheme.colorScheme.surfaceVariant) {
                    Text("L'application lance le code puis le téléphone exécute le dépôt. Le solde pourra être reçu par SMS.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                Box(Modifier.padding(16.dp)) {
                    // Any earlier error is replaced by the new result, and the dialog opens only
                    // when validation returns null.
                    PrimaryButton("Déposer", icon = Icons.Default.Check, onClick = {
                        val v = validate(norm, amt, network, sims, simId)
                        error = v
                        if (v == null) confirm = true
                    })
                }
            }
        }
    }

    if (confirm) {
        // Built again on each recomposition of the dialog; it can be null when the network has no
        // template, and InfoLine then gets null.
        val code = code(norm, amt, network, cfg)
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Confirmer le dépôt ?", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    InfoLine("Client", norm)
                    InfoLine("Réseau", network?.let { networkName(it) })
                    InfoLine("Montant", amt?.let { money(it) })
                    InfoLine("SIM", sim?.let { "SIM ${it.slot} · ${it.carrier}" } ?: "Choix par le téléphone")
                    InfoLine("Code lancé", code)
                    val sn = sim?.network
                    // Warns when the chosen SIM reports a different network than the one being
                    // credited.
                    if (sn != null && sn != network)
                        Text("Attention : la SIM choisie semble être ${networkName(sn).substringBefore(' ')}.", Modifier.padding(top = 6.dp), color = Brand.warn, fontSize = 12.5.sp)
                }
            },
            confirmButton = {
                TextButton({
                    confirm = false
                    // Closes the dialog first; with CALL_PHONE already granted the launch is
                    // immediate, otherwise the request result resumes it through launchNow.
                    if (hasPerm(ctx, Manifest.permission.CALL_PHONE)) doLaunch(ctx, sim, norm, amt, network, cfg, { launched = it }, { error = it })
                    else callLauncher.launch(Manifest.permission.CALL_PHONE)
                }) { Text("Appeler le dépôt") }
            },
            dismissButton = { TextButton({ confirm = false }) { Text("Annuler") } },
        )
    }
}

/** Code USSD à lancer. Nul tant que les paramètres ne sont pas renseignés. */
private fun code(norm: String?, amt: Long?, network: String?, cfg: UssdConfig): String? {
    // A null network returns early from inside the call's argument, and a network without a
    // template also gives null.
    val tpl = cfg.template(network ?: return null) ?: return null
    if (norm == null || amt == null) return null
    return Ussd.build(tpl, norm, amt)
}

/**
 * Checks run in order and the first failing one gives the message, so amount 50 with no network
 * reports the network first. Accepted amounts run from 100 to 5,000,000 inclusive. A SIM is
 * required only when the list is non-empty; with an empty list the deposit proceeds with no SIM
 * and the phone may ask for one.
 */
private fun validate(norm: String?, amt: Long?, network: String?, sims: List<SimInfo>, simId: Int?): String? = when {
    norm == null -> "Numéro du client invalide : 8 chiffres attendus."
    network == null -> "Choisissez le réseau du client."
    network == "telecel" -> "Telecel n'est pas encore pris en charge."
    amt == null || amt < 100 -> "Montant invalide (100 F minimum)."
    amt > 5_000_000 -> "Montant trop élevé."
    sims.isNotEmpty() && simId == null -> "Choisissez la SIM à utiliser."
    else -> null
}

/** Form of [validate] for the ValidateAndConfirm handler: stores the message, true when none. */
internal fun validate(norm: String?, amt: Long?, network: MutableState<String?>, sims: MutableState<List<SimInfo>>, simId: MutableState<Int>, error: MutableState<String?>): Boolean {
    // Stores the message, or null when everything passes, so the returned flag and the stored
    // error always agree.
    error.value = validate(norm, amt, network.value, sims.value, simId.value)
    return error.value == null
}

/**
 * Reports through callbacks instead of returning a value, so both the dialog and the deferred
 * effect can call it with their own state setters.
 */
private fun doLaunch(ctx: Context, sim: SimInfo?, norm: String?, amt: Long?, network: String?, cfg: UssdConfig, onDone: (String) -> Unit, onError: (String) -> Unit) {
    // When no code can be built, such as for a network without a template, the error says so.
    val code = code(norm, amt, network, cfg) ?: return onError("Aucun code de dépôt configuré pour ce réseau.")
    // Any exception from Ussd.launch becomes an error message and onDone is skipped; a null
    // exception message shows as "erreur inconnue".
    try {
        Ussd.launch(ctx, code, sim?.handle)
        // Runs only when launch returned without throwing, and it is what switches the screen to
        // its success view.
        onDone(code)
    } catch (e: Exception) {
        onError("Impossible de lancer le code : ${e.message ?: "erreur inconnue"}")
    }
}

/** Form of [doLaunch] for the DialDeposit handler, over its state holders. */
internal fun doLaunch(ctx: Context, sim: SimInfo?, norm: String?, amt: Long?, network: MutableState<String?>, cfg: MutableState<UssdConfig>, launched: MutableState<String?>, error: MutableState<String?>) {
    // Reads the holders once, then writes the launched code or error message back into the
    // matching holder.
    doLaunch(ctx, sim, norm, amt, network.value, cfg.value, { launched.value = it }, { error.value = it })
}
