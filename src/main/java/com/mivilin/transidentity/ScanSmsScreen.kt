/*
 * Reads a transaction message off another phone's screen with the live camera and rebuilds it as
 * the user scrolls through it. Each frame's recognized lines go into a ScreenMerger. A version
 * counter then makes the screen recompute the combined text, the partly extracted fields and the
 * full parse. The user can validate a complete parse into a stored record, switch to manual entry
 * prefilled with the fields read so far, or reset and start over. Leaving by either path calls
 * back() before nav(), so this screen is left before the next one opens.
 */
package com.mivilin.transidentity

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun ScanSmsScreen(nav: (Screen) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    // Starts from the current grant, and the permission launcher's result overwrites it, which
    // swaps the placeholder for the preview.
    var camOk by remember { mutableStateOf(hasPerm(ctx, Manifest.permission.CAMERA)) }
    val reqCam = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { camOk = it }
    // Keyed on Unit, so this runs once per entry into the screen and asks for permission only if
    // it is not already granted.
    LaunchedEffect(Unit) { if (!camOk) reqCam.launch(Manifest.permission.CAMERA) }

    // Remembered across recompositions, but Compose does not observe its changes, which is why
    // version exists.
    val merger = remember { ScreenMerger() }
    // Incremented after every frame and on reset; it is the only key for combined, partial and tx,
    // so without it they would never recompute.
    var version by remember { mutableIntStateOf(0) }
    var torch by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var camErr by remember { mutableStateOf<String?>(null) }
    var reviewRaw by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Runs again when either key changes, so a torch toggled before the camera is bound is applied
    // once onCamera supplies it; with a null camera nothing happens.
    LaunchedEffect(torch, camera) { camera?.cameraControl?.enableTorch(torch) }

    BackHandler { back() }

    // The derived values are recomputed only when version changes, not on every recomposition such
    // as toggling the raw-text view.
    val combined = remember(version) { merger.text() }
    val partial = remember(version) { ScreenSms.extract(combined) }
    // A non-null tx is the only condition that enables Valider.
    val tx = remember(version) { ScreenSms.parse(combined) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Scanner un message", back)

        // Partie haute : la caméra qui vise l'autre téléphone.
        Box(Modifier.fillMaxWidth().weight(0.42f).background(Color.Black)) {
            if (camOk) {
                // Lines are sorted by their top coordinate so each frame reaches the merger in
                // top-to-bottom reading order, and the callback returns the line count; wantBitmap
                // always answers false.
                LiveCameraView(
                    modifier = Modifier.fillMaxSize(),
                    onCamera = { camera = it },
                    onError = { camErr = it },
                    wantBitmap = { false },
                    onText = { lines, _, _ ->
                        val texts = lines.sortedBy { it.top }.map { it.text }
                        merger.addFrame(texts)
                        version++
                        texts.size
                    },
                )
            } else {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("La caméra est nécessaire pour lire le message.", color = Color.White)
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton("Autoriser la caméra", onClick = { reqCam.launch(Manifest.permission.CAMERA) })
                }
            }
            // The camera error banner overlays the top of the box whether or not permission was
            // granted.
            camErr?.let {
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 12.sp) }
            }
            // Only flips the flag; the effect keyed on torch does the hardware call.
            FilledTonalIconButton(
                onClick = { torch = !torch },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = if (torch) Brand.gold else Color.Black.copy(alpha = 0.45f)),
            ) { Icon(Ic.flash, "Lampe", tint = if (torch) Color.Black else Color.White) }
        }

        // Partie basse : le message se reconstitue à mesure qu'il défile.
        Column(
            Modifier.fillMaxWidth().weight(0.58f).verticalScroll(rememberScrollState()).padding(14.dp),
        ) {
            // The first true branch wins, so a complete parse always overrides the missing-ID
            // hint, and the blank-text hint shows only when no core fields without an ID are read.
            val statusText = when {
                tx != null -> "Message complet lu. Vérifiez les informations puis validez."
                partial.hasCore && partial.txId == null ->
                    "Faites défiler jusqu'au n° de transaction (TID / ID). " +
                        "Sur les téléphones à touches : touche 99 « Suivant »."
                combined.isBlank() ->
                    "Visez l'écran de l'autre téléphone, puis faites défiler le message : " +
                        "la lecture se fait au fur et à mesure."
                else -> "Continuez à faire défiler le message vers le bas, sans bouger le téléphone."
            }
            Text(statusText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))

            AppCard(padding = 12.dp) {
                // Each row gets null while its field is unread, which FieldRow renders as a muted
                // placeholder.
                FieldRow("Réseau", partial.network?.let { networkName(it) })
                FieldRow("Opération", partial.kind?.let { if (it == "deposit") "Dépôt" else "Retrait" })
                FieldRow("Montant", partial.amount?.let { money(it) })
                // Phone and name are joined with " · ", and if both are missing the empty string
                // becomes null so the row stays unread.
                FieldRow("Client", listOfNotNull(partial.phone, partial.name).joinToString(" · ").ifEmpty { null })
                FieldRow("Date", partial.date)
                // Two decimals in French format, so 12.5 becomes "12,50 F".
                FieldRow("Commission", partial.commission?.let { "%.2f F".format(Locale.FRANCE, it) })
                FieldRow("Solde", partial.balance?.let { money(it) })
                FieldRow("N° de transaction", partial.txId)
            }

            TextButton(onClick = { reviewRaw = !reviewRaw }) {
                Text(if (reviewRaw) "Masquer le texte lu" else "Voir le texte lu")
            }
            // Shows the merged text in monospace, with a placeholder when nothing has been read
            // yet.
            AnimatedVisibility(visible = reviewRaw) {
                Text(
                    combined.ifBlank { "(rien lu pour l'instant)" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
            }
            // Once set, the error stays until Recommencer clears it.
            err?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 6.dp)) }
            Spacer(Modifier.height(8.dp))

            // Activé seulement quand le texte assemblé forme une transaction complète.
            PrimaryButton(
                text = "Valider",
                onClick = {
                    val json = Records.ingest(ctx, ScreenSms.normalize(combined), null, "semi")
                    if (json == null) {
                        // A null result from Records.ingest leaves the user on the screen with
                        // this message.
                        err = "Cette transaction est déjà sur ce téléphone, ou le message n'est pas reconnu."
                    } else {
                        // The note is added to the JSON returned by ingest before Store.put
                        // receives it.
                        json.put("note", "Lu par la caméra sur l'écran d'un autre téléphone : à vérifier.")
                        Store.put(json)
                        back()
                        // Register opens with the id field taken from the record that was just
                        // stored.
                        nav(Screen.Register(json.getString("id")))
                    }
                },
                icon = Icons.Default.Check,
                enabled = tx != null,
            )
            // Repli : si le message n'est pas complet mais que les éléments
            // essentiels sont lus, on passe à la saisie manuelle pré-remplie.
            if (tx == null && partial.hasCore) {
                // This fallback appears only when the parse is incomplete but partial.hasCore is
                // true.
                Spacer(Modifier.height(8.dp))
                // The partial fields go to ManualDraft before the screen is left, so they are set
                // by the time Screen.Manual is requested.
                SecondaryButton(
                    text = "Continuer avec ce qui est lu (saisir le reste)",
                    onClick = { ManualDraft.set(partial); back(); nav(Screen.Manual) },
                )
            }
            Spacer(Modifier.height(8.dp))
            // Clears the merger, then bumps version so combined, partial and tx recompute from the
            // emptied merger, and removes any error.
            SecondaryButton(
                text = "Recommencer",
                onClick = { merger.reset(); version++; err = null },
                icon = Icons.Default.Refresh,
            )
        }
    }
}

/** Une ligne de la carte d'extraction : icône colorée quand le champ est lu. */
@Composable
private fun FieldRow(label: String, value: String?) {
    // A null value gives a muted icon, an ellipsis and normal weight, and a read value gives the
    // deposit color and semibold text; label and value split the width 42/58.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.CheckCircle, null,
            Modifier.size(18.dp),
            tint = if (value != null) Brand.deposit else MaterialTheme.colorScheme.outlineVariant,
        )
        Spacer(Modifier.width(8.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.weight(0.42f))
        Text(
            value ?: "…",
            color = if (value != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
            fontWeight = if (value != null) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = 14.sp, modifier = Modifier.weight(0.58f),
        )
    }
}
