/*
 * Builds the automation settings screen and saves each change as soon as the user makes it. Every
 * switch or value is seeded once from Prefs into Compose state, and each handler updates that
 * state and writes the same value back to Prefs. Per-network, per-type rules sit in a state map
 * keyed like "orange_deposit" and all change through update, which keeps the map and stored rules
 * in sync. Sound picking goes through an activity launcher whose result is routed back to the rule
 * recorded in picking. Toggles for the daily summary and the shortcut bar also call their
 * schedulers or refreshers right after saving.
 */
package com.mivilin.transidentity

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import org.json.JSONObject
import java.util.Locale

/**
 * Turns a stored sound value into a label: the empty string means the phone default, "silent"
 * means no sound, and anything else is parsed as a ringtone URI. If the lookup throws or returns
 * no title, the generic custom-sound label is used.
 */
internal fun soundTitle(ctx: Context, s: String): String = when {
    s == "" -> "Son par défaut du téléphone"
    s == "silent" -> "Silencieux"
    else -> try { RingtoneManager.getRingtone(ctx, Uri.parse(s))?.getTitle(ctx) } catch (e: Exception) { null } ?: "Son personnalisé"
}

/**
 * Builds a fake transaction with fixed amount, contact, balance and commission, so "Écouter" can
 * render a rule's template without real data.
 */
internal fun sample(kind: String, net: String): JSONObject =
    JSONObject().put("id", "test").put("kind", kind).put("network", net)
        .put("amount", 5000.0).put("cp_phone", "70000000")
        .put("sms_name", "JEANNE EXEMPLE").put("balance", 1250000.0).put("commission", 50.0)

/**
 * Formats minutes since midnight as HH:MM, e.g. 1350 → 22 and 30 → "22:30"; also used for whole
 * hours via h * 60.
 */
private fun fmtMin(m: Int) = "%02d:%02d".format(Locale.FRANCE, m / 60, m % 60)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AutomationScreen(back: () -> Unit) {
    // Needed for ringtone titles, sound previews, dialogs and the schedulers called below.
    val ctx = LocalContext.current
    // Each remembered value below is read from Prefs only on first composition; after that, the
    // handlers keep state and Prefs equal by writing both.
    val notifyDep = remember { mutableStateOf(Prefs.notifyDeposit) }
    val notifyWd = remember { mutableStateOf(Prefs.notifyWithdrawal) }
    val voice = remember { mutableStateOf(Prefs.voice) }
    val voiceDep = remember { mutableStateOf(Prefs.voiceDeposit) }
    val voiceWd = remember { mutableStateOf(Prefs.voiceWithdrawal) }
    val quiet = remember { mutableStateOf(Prefs.quietOn) }
    val qFrom = remember { mutableIntStateOf(Prefs.quietFrom) }
    val qTo = remember { mutableIntStateOf(Prefs.quietTo) }
    val big = remember { mutableStateOf(Prefs.bigAlert) }
    // A threshold of 0 means the big-operation alert is off, so the text field starts empty
    // instead of showing "0".
    val bigText = remember { mutableStateOf(if (Prefs.bigAlert > 0) Prefs.bigAlert.toString() else "") }
    val summary = remember { mutableStateOf(Prefs.dailySummary) }
    val sHour = remember { mutableIntStateOf(Prefs.summaryHour) }
    val quick = remember { mutableStateOf(Prefs.quickNotif) }

    // Six (kind, network) pairs in order: orange deposit, orange withdrawal, moov deposit, moov
    // withdrawal, telecel deposit, telecel withdrawal.
    val combos = remember {
        listOf("orange", "moov", "telecel").flatMap { n -> listOf("deposit", "withdrawal").map { it to n } }
    }
    // Sons et voix par réseau × type (1 réglage = 1 réseau + 1 type).
    val rules = remember { mutableStateMapOf<String, Prefs.Rule>().apply { combos.forEach { (k, n) -> put("${n}_$k", Prefs.rule(k, n)) } } }

    // Applique une modification à la règle réseau + type, puis l'enregistre.
    fun update(kind: String, net: String, change: (Prefs.Rule) -> Prefs.Rule) {
        // Falls back to a default Rule when the key is missing, so a change always has a rule to
        // start from.
        val rule = change(rules["${net}_$kind"] ?: Prefs.Rule())
        // Writing to the state map recomposes the affected card; saveRule then persists the same
        // rule.
        rules["${net}_$kind"] = rule
        Prefs.saveRule(kind, net, rule)
    }

    // The (kind, network) pair waiting for a ringtone picker result; the launcher callback cannot
    // tell which card opened the picker without it.
    var picking by remember { mutableStateOf<Pair<String, String>?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A result that arrives with nothing pending is ignored; picking is cleared before
        // checking the result, so cancelling also resets it.
        val (k, n) = picking ?: return@rememberLauncherForActivityResult
        picking = null
        if (it.resultCode == Activity.RESULT_OK && it.data != null) {
            // A null picked URI after RESULT_OK is stored as "silent", which soundTitle and the
            // rule treat as no sound.
            val uri = IntentCompat.getParcelableExtra(it.data!!, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            update(k, n) { rule -> rule.copy(sound = uri?.toString() ?: "silent") }
        }
    }
    // Key of the single expanded card, or null; opening one card closes whichever was open before.
    var open by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Automatisation", back)
        // Takes all height left under the top bar and scrolls, so the long list of sections stays
        // reachable.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            SectionTitle("Notifications")
            // Each toggle updates the on-screen state and Prefs in the same handler, so the switch
            // and the stored value never differ.
            SettingToggle(Ic.arrowDown, "Notifier les dépôts", "Une notification à chaque dépôt reçu.", notifyDep.value) { notifyDep.value = it; Prefs.notifyDeposit = it }
            SettingToggle(Ic.arrowUp, "Notifier les retraits", "Une notification à chaque retrait reçu.", notifyWd.value) { notifyWd.value = it; Prefs.notifyWithdrawal = it }

            SectionTitle("Lecture à voix haute", Modifier.padding(top = 10.dp))
            SettingToggle(Ic.volume, "Lecteur vocal", "Lit les transactions à voix haute. Interrupteur général.", voice.value) { voice.value = it; Prefs.voice = it }
            SettingToggle(Ic.arrowDown, "Lire les dépôts", "Annonce chaque dépôt reçu.", voiceDep.value) { voiceDep.value = it; Prefs.voiceDeposit = it }
            SettingToggle(Ic.arrowUp, "Lire les retraits", "Annonce chaque retrait reçu.", voiceWd.value) { voiceWd.value = it; Prefs.voiceWithdrawal = it }

            SectionTitle("Réglages par réseau et par type", Modifier.padding(top = 10.dp))
            Text(
                "Choisissez le son, la vibration et ce que la voix doit dire pour chaque cas. " +
                    "Utilisez {montant}, {nom}, {numero}, {reseau}, {type}, {solde}, {commission}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            )
            // One card per combo, read from the rules map on each recomposition, so edits made
            // through update show up at once.
            combos.forEach { (kind, n) ->
                val r = rules["${n}_$kind"] ?: Prefs.Rule()
                // Telecel : format de SMS pas encore pris en charge, la carte reste désactivée.
                val enabled = n != "telecel"
                // The key format must match the one used in rules and update, e.g.
                // "moov_withdrawal".
                val isOpen = open == "${n}_$kind"
                AppCard(Modifier.padding(vertical = 4.dp), padding = 14.dp) {
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled) {
                            open = if (isOpen) null else "${n}_$kind"
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NetworkLogo(n, 34.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Keeps only the first word of the network name, or the whole name if
                            // it has no space.
                            Text("${networkName(n).substringBefore(' ')} · ${if (kind == "deposit") "Dépôt" else "Retrait"}", fontWeight = FontWeight.Bold)
                            // The subtitle shows why the card is inactive, the current sound's
                            // title, or that notifications are off for this rule.
                            Text(
                                if (!enabled) "Bientôt : le format des SMS Telecel n'est pas encore pris en charge"
                                else if (r.notify) soundTitle(ctx, r.sound) else "Notification désactivée",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
                            )
                        }
                        // The arrow is hidden on disabled cards because they cannot expand.
                        if (enabled) Icon(if (isOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, tint = MaterialTheme.colorScheme.outline)
                    }
                    // Checking enabled too keeps a disabled card's content hidden even if open
                    // somehow holds its key.
                    AnimatedVisibility(isOpen && enabled) {
                        Column {
                            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
                            // Turning notify off hides sound, vibration and voice settings below,
                            // but the rule keeps those values.
                            RuleSwitch("Notifier cette opération", r.notify) { on ->
                                update(kind, n) { it.copy(notify = on) }
                            }
                            if (r.notify) {
                                Text("Son", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                // Pairs each sound title with its URI as a string so it can be
                                // compared directly with r.sound.
                                val choices = notificationSounds(ctx).toList().map { it.first to it.second.toString() }
                                FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    choices.forEach { (title, uri) ->
                                        FilterChip(r.sound == uri, {
                                            update(kind, n) { it.copy(sound = uri) }
                                            val m = MediaPlayer.create(ctx, uri.toUri(), null,
                                                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build(),
                                                AudioManager.AUDIO_SESSION_ID_GENERATE)
                                            // create returns null if the URI cannot be played, in
                                            // which case nothing plays; the player releases itself
                                            // when done.
                                            m?.run { setOnCompletionListener { it.release() }; start() }
                                        }, label = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) })
                                    }
                                    // The current sound is passed as the existing URI so the
                                    // picker can highlight it; the empty default sound is sent as
                                    // null.
                                    FilterChip(false, { picking = kind to n; picker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, r.sound.ifEmpty { null }?.toUri())) },
                                        label = { Text("Autre son…") })
                                }

                                Text("Vibration", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                                FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The stored vibration value is one of "off", "short", "long"
                                    // or "double"; labels are shown only in the UI.
                                    listOf("off" to "Aucune", "short" to "Courte", "long" to "Longue", "double" to "Double").forEach { (v, label) ->
                                        FilterChip(r.vibration == v, { update(kind, n) { it.copy(vibration = v) } }, label = { Text(label) })
                                    }
                                }

                                Text("Paramètres du lecteur", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                                // Voice gender and speed are global Prefs, not per-rule, though
                                // shown inside each card; they are re-read from Prefs when this
                                // content enters composition.
                                val gender = remember { mutableStateOf(Prefs.voiceGender) }
                                val speed = remember { mutableStateOf(Prefs.voiceSpeed) }
                                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("Voix", modifier = Modifier.weight(1f), fontSize = 14.sp)
                                    // Voice.restart follows each gender change so the new voice is
                                    // used.
                                    FilterChip(gender.value == "female", { gender.value = "female"; Prefs.voiceGender = "female"; Voice.restart() }, label = { Text("Femme") })
                                    Spacer(Modifier.width(8.dp))
                                    FilterChip(gender.value == "male", { gender.value = "male"; Prefs.voiceGender = "male"; Voice.restart() }, label = { Text("Homme") })
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Vitesse", fontSize = 14.sp)
                                    // Dragging changes only the displayed value; Prefs is written
                                    // and the voice restarted once, when the drag ends.
                                    Slider(value = speed.value, onValueChange = { speed.value = it }, onValueChangeFinished = { Prefs.voiceSpeed = speed.value; Voice.restart() },
                                        valueRange = 0.6f..1.5f, modifier = Modifier.weight(1f).padding(start = 8.dp))
                                    // Shows two decimals, e.g. 1.0 → "x1.00".
                                    Text("x${"%.2f".format(speed.value)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
                                }

                                // The placeholder shows the default sentence for this kind and
                                // network, which applies when say is left empty.
                                AppField("Phrase lue à voix haute", r.say,
                                    { v -> update(kind, n) { it.copy(say = v) } },
                                    placeholder = Prefs.ruleDefaultSay(kind, n),
                                    supporting = "{montant}, {nom}, {numero}, {reseau}, {type}, {solde}, {commission}. Le montant est écrit en lettres. Vide = phrase par défaut • Telecel : format non pris en charge.")
                                // Renders the rule's template against the sample transaction so
                                // the user hears the sentence with realistic values.
                                OutlinedButton(onClick = { Voice.say(ctx, Prefs.renderTemplate(r.say, sample(kind, n))) }) { Text("Écouter") }
                            }
                        }
                    }
                }
            }

            SectionTitle("Alertes intelligentes", Modifier.padding(top = 10.dp))
            AppCard {
                // The threshold doubles as the on/off flag: above 0 means the alert is active.
                val bigOn = big.value > 0
                RuleSwitch("Grosse opération : alerte spéciale", bigOn) { on ->
                    big.value = if (on) 100_000 else 0
                    bigText.value = if (on) big.value.toString() else ""
                    Prefs.bigAlert = big.value
                }
                if (big.value > 0) {
                    // Only digits are kept; an empty or unparsable value is saved as 0.
                    AppField("Au-dessus de (FCFA)", bigText.value,
                        { v -> bigText.value = v.filter(Char::isDigit); Prefs.bigAlert = bigText.value.toLongOrNull() ?: 0 },
                        keyboard = KeyboardType.Number)
                    Text("Son et vibration distincts, et la voix prévient : « Attention, grosse opération ».",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
                RuleSwitch("Heures calmes (sans son ni voix)", quiet.value) { v ->
                    quiet.value = v; Prefs.quietOn = v
                }
                // Quiet hours are stored as minutes since midnight; picking 22:30 saves 1350.
                if (quiet.value) {
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = {
                            TimePickerDialog(ctx, { _, h, m -> qFrom.value = h * 60 + m; Prefs.quietFrom = qFrom.value },
                                qFrom.value / 60, qFrom.value % 60, true).show()
                        }) { Text(fmtMin(qFrom.value)) }
                        OutlinedButton(onClick = {
                            TimePickerDialog(ctx, { _, h, m -> qTo.value = h * 60 + m; Prefs.quietTo = qTo.value },
                                qTo.value / 60, qTo.value % 60, true).show()
                        }) { Text(fmtMin(qTo.value)) }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
                // Rescheduling right after saving lets DailySummary see the new on/off value.
                RuleSwitch("Bilan du jour chaque soir", summary.value) { v ->
                    summary.value = v; Prefs.dailySummary = v; DailySummary.schedule(ctx)
                }
                if (summary.value) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Only the hours 18 to 22 are offered; each chip saves the hour and
                        // reschedules, e.g. 20 shows as "20:00".
                        listOf(18, 19, 20, 21, 22).forEach { h ->
                            FilterChip(sHour.value == h, { sHour.value = h; Prefs.summaryHour = h; DailySummary.schedule(ctx) }, label = { Text(fmtMin(h * 60)) })
                        }
                    }
                }
            }

            SectionTitle("Raccourcis hors de l'application", Modifier.padding(top = 10.dp))
            // After saving, QuickNotif.refresh is called so the persistent notification follows
            // the new setting.
            SettingToggle(Ic.flash, "Barre de raccourcis",
                "Une notification permanente avec les boutons Dépôt, Scanner SMS et Messages.",
                quick.value) { quick.value = it; Prefs.quickNotif = it; QuickNotif.refresh(ctx) }
            AppCard(Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Text("La barre reste accessible depuis le volet des notifications.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Leaves room at the end of the scrolling column so the last card is not flush with
            // the bottom.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Stateless row: the caller owns the checked value and must update it in onChange, or the switch
 * will not move.
 */
@Composable
internal fun RuleSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label fill the free width and pushes the switch to the end of the
        // row.
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
