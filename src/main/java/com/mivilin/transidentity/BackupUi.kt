/*
 * Builds the Compose screens for backing up, restoring and moving the register between phones.
 * BackupScreen keeps its state in remembered values and runs file writes, server calls and imports
 * on Dispatchers.IO inside coroutines from its own scope, then writes the results back into
 * message states that the layout reads. Export takes two steps: the bytes are built first and held
 * in pendingBytes, and the document-creation launcher's callback then writes them out. SendScreen
 * runs the offer on a plain thread tied to a DisposableEffect, while ReceiveScreen passes text
 * decoded by QrScanner's camera analysis to receiveBackup. The internal helpers at the end read
 * and write the same kind of MutableState holders.
 */
package com.mivilin.transidentity

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.mivilin.registre.core.Session
import com.mivilin.registre.core.errText
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ecran de sauvegarde et de restauration.
 */
@Composable
fun BackupScreen(nav: (Screen) -> Unit, back: () -> Unit) {
    // Captured by the launcher callbacks and coroutines below, which use it for the content
    // resolver and the Backup calls.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only controls whether the code is shown in the clear. Being plain remember state, it resets
    // to hidden each time the screen enters composition.
    val showCode = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Dossier choisi par l'utilisateur pour la sauvegarde automatique.
    val treeUri = remember { mutableStateOf(Session.str("backup_tree")) }
    // A missing or non-numeric stored value parses to null, which the automatic-backup card shows
    // as "aucune". A number is treated as epoch milliseconds by Date(it).
    val lastBackup = remember { mutableStateOf(Session.str("last_backup")?.toLongOrNull()) }

    // Restauration depuis un fichier choisi via le selecteur systeme.
    val restoreUri = remember { mutableStateOf<android.net.Uri?>(null) }
    // Text typed in the restore dialog. It is cleared only after a successful import.
    val restoreCode = remember { mutableStateOf("") }
    // Carries the bytes from Backup.create to the save launcher's callback. Null means there is
    // nothing to write.
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }

    // Synchronisation serveur : on compare le nombre d'operations connu du
    // serveur a celui detenu localement.
    val serverBusy = remember { mutableStateOf(false) }
    // Result text of the last manual server sync. It is null while none has run or while a new one
    // is starting.
    val serverMsg = remember { mutableStateOf<String?>(null) }
    // Null until the server answers or after a failed call. Null shows an ellipsis and hides the
    // status pill.
    val serverTotal = remember { mutableStateOf<Int?>(null) }
    // Reading intValue during composition subscribes this screen to the tick, so a change triggers
    // recomposition and the keyed remember below.
    val tick = Bus.tick.intValue
    // Recounted only when tick changes. Other recompositions reuse the cached count.
    val localSynced = remember(tick) { Store.syncedCount() }
    // Computed once when the screen enters composition and reused for the masked and clear
    // display.
    val code = remember { Backup.recoveryCode() }
    // Restarts, cancelling any previous run, each time the tick value changes. Any exception from
    // the server call leaves serverTotal null.
    LaunchedEffect(Bus.tick.intValue) {
        serverTotal.value = try {
            withContext(Dispatchers.IO) { SyncManager.serverTotal() }
        } catch (e: Exception) { null }
    }

    // Export : on laisse l'utilisateur choisir ou nommer le fichier.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: android.net.Uri? ->
        val bytes = pendingBytes.value
        // A cancelled picker gives a null uri, and then nothing is written.
        if (uri != null && bytes != null) {
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        (ctx.contentResolver.openOutputStream(uri) as OutputStream).use { it.write(bytes) }
                    }
                    // Set only after the write on the IO dispatcher has finished.
                    msg.value = "Sauvegarde enregistrée."
                } catch (e: Exception) {
                    // Any failure, including opening the stream, ends up here as the exception's
                    // message.
                    msg.value = "Erreur : ${e.message}"
                } finally {
                    // Runs after success and after failure, so the same bytes are never written
                    // twice.
                    pendingBytes.value = null
                }
            }
        }
    }

    // Folder picker for automatic backups. The persistable grant keeps read and write access to
    // the folder after the app restarts, so later backups can still write there.
    val treeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Stored in Session first so the choice outlives this screen, then mirrored into UI
            // state to update the card.
            Session.putStr("backup_tree", uri.toString())
            treeUri.value = uri.toString()
            // Lancer aussitot une premiere sauvegarde dans ce dossier.
            scope.launch {
                withContext(Dispatchers.IO) {
                    // runCatching swallows a failed first backup, and the message below is set
                    // either way.
                    runCatching { Backup.autoBackup(ctx) }
                }
                // Reloaded from Session because the timestamp shown is read from there, not
                // returned by autoBackup.
                lastBackup.value = Session.str("last_backup")?.toLongOrNull()
                // Set after the first backup attempt has finished, whether or not it succeeded.
                msg.value = "Sauvegarde automatique activée : 7 derniers fichiers."
            }
        }
    }
    // Only stores the chosen file. A non-null restoreUri is what opens the restore dialog further
    // down.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: android.net.Uri? ->
        if (uri != null) restoreUri.value = uri
    }

    // Full-screen column: top bar fixed, content below.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), Arrangement.Top, Alignment.Start) {
        TopBar("Sauvegarde et restauration", back)
        // weight(1f) gives the scrolling area all the height left under the TopBar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Read once so the comparisons below all use the same snapshot of the server count.
            val total = serverTotal.value
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(Ic.cloud)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Synchronisation avec le serveur", fontWeight = FontWeight.Bold)
                        Text("Chaque opération a un identifiant : le serveur redonne au téléphone ce qu'il a perdu.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Column {
                        Text("Sur ce téléphone", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Text("$localSynced", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("Sur le serveur", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Text(total?.toString() ?: "…", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                    }
                }
                // For example, local 40 against server 42 is not synced and shows "Il manque 2".
                // Local 45 against server 42 counts as synced because the test is >=. A null total
                // gives false and no pill.
                val synced = total != null && localSynced >= total
                if (total != null) {
                    Pill(if (synced) "Ce téléphone est à jour" else "Il manque ${total - localSynced} opération(s)",
                        if (synced) Brand.deposit else Brand.warn, Modifier.padding(top = 8.dp))
                }
                Spacer(Modifier.height(10.dp))
                // Sets busy and clears the old result before the coroutine starts, so the button
                // shows loading at once.
                PrimaryButton("Vérifier et restaurer depuis le serveur", {
                    serverBusy.value = true
                    serverMsg.value = null
                    scope.launch {
                        serverMsg.value = try {
                            // n is the count syncFromServer returns. Any positive value gives the
                            // recovered message, and zero or less gives the complete message.
                            val n = withContext(Dispatchers.IO) { SyncManager.syncFromServer() }
                            if (n > 0) "$n opération(s) récupérée(s) : registre reconstitué."
                            else "Rien à récupérer : ce téléphone est complet."
                        } catch (e: Exception) { e.errText() }
                        // Reached after both outcomes, because the try expression above catches
                        // Exception and turns it into text.
                        serverBusy.value = false
                    }
                }, icon = Icons.Default.Refresh, loading = serverBusy.value)
                // Shown only once a sync has produced a result or an error.
                serverMsg.value?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
            }

            Spacer(Modifier.height(12.dp))

            // Code de recuperation : a garder hors-ligne.
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(Icons.Default.Lock)
                    Spacer(Modifier.width(12.dp))
                    Text("Code de récupération", fontWeight = FontWeight.Bold)
                }
                Text("Il protège vos fichiers de sauvegarde. Notez-le sur papier et gardez-le séparément du téléphone : sans lui, un fichier est illisible.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // The placeholder is fixed and does not depend on the code's length.
                val shownCode = if (showCode.value) code else "•••••-•••••-•••••-•••••"
                Text(shownCode, Modifier.padding(vertical = 8.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                // Toggles between the masked placeholder and the code.
                TextButton(onClick = { showCode.value = !showCode.value }) {
                    Text(if (showCode.value) "Masquer" else "Afficher le code")
                }
            }

            Spacer(Modifier.height(12.dp))

            // Export manuel vers une destination choisie, ou partage.
            AppCard {
                Text("Fichier de sauvegarde", fontWeight = FontWeight.Bold)
                Text("Contient toutes vos opérations et vos clients (chiffré avec votre code de récupération). Une copie interne est aussi faite automatiquement. Choisissez la destination : mémoire du téléphone, carte SD, clé USB ou Google Drive.",
                    Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // Builds the backup bytes on IO, parks them in pendingBytes, then opens the save
                // picker. The picker's callback writes the bytes.
                PrimaryButton("Sauvegarder maintenant…", {
                    scope.launch {
                        val bytes = withContext(Dispatchers.IO) { Backup.create() }
                        pendingBytes.value = bytes
                        // The pattern gives twelve digits: four for the year, then two each for
                        // month, day, hour and minute. Locale.FRANCE fixes the digit formatting.
                        val stamp = SimpleDateFormat("yyyyMMddHHmm", Locale.FRANCE).format(Date())
                        // Only a suggested file name. The user may rename it or choose another
                        // location.
                        saveLauncher.launch("registre_sauvegarde_$stamp.rbk")
                    }
                })
                Spacer(Modifier.height(8.dp))
                SecondaryButton("Partager (WhatsApp, Drive, e-mail…)", {
                    scope.launch {
                        // Runs in the composition's scope without switching to Dispatchers.IO
                        // here.
                        Backup.share(ctx)
                    }
                }, icon = Icons.Default.Share)
            }

            Spacer(Modifier.height(12.dp))

            // Sauvegarde automatique quotidienne dans le dossier choisi.
            AppCard {
                Text("Sauvegarde automatique quotidienne", fontWeight = FontWeight.Bold)
                // A null last backup, or no folder chosen, changes the wording below.
                val last = lastBackup.value
                // Formats the stored milliseconds as dd/MM/yyyy HH:mm. If none is recorded, it
                // shows "aucune".
                Text(if (treeUri.value != null)
                    "Dossier choisi. Dernière sauvegarde : ${last?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(it)) } ?: "aucune"}"
                        else "Aucun dossier choisi : pas de sauvegarde automatique.",
                    Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                PrimaryButton(if (treeUri.value != null) "Changer de dossier" else "Choisir le dossier", {
                    // A null starting location lets the system picker open at its default place.
                    treeLauncher.launch(null)
                })
                // The count of 7 matches the message set after a folder is chosen.
                Text("Les 7 dernières sauvegardes sont gardées.", Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }

            Spacer(Modifier.height(12.dp))

            // Transfert complet vers un autre telephone (QR + cle unique, sans internet).
            AppCard {
                Text("Changer de téléphone", fontWeight = FontWeight.Bold)
                Text("Le plus simple : connectez-vous avec le même compte sur le nouveau téléphone, puis « Vérifier et restaurer depuis le serveur ». Sans internet, transfert direct par QR code (même Wi-Fi ou point d'accès).",
                    Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // Navigation only. The transfer itself is run by SendScreen.
                PrimaryButton("Envoyer vers un autre téléphone (afficher le QR)", { nav(Screen.Send) })
                Spacer(Modifier.height(8.dp))
                // Navigation to ReceiveScreen, which asks for the camera and scans.
                SecondaryButton("Recevoir depuis un autre téléphone (scanner)", { nav(Screen.Receive) })
                Spacer(Modifier.height(8.dp))
                SecondaryButton("Restaurer depuis un fichier de sauvegarde", {
                    openLauncher.launch(arrayOf("application/octet-stream", "*/*"))
                })
            }
            // Shared result line for export, folder choice and restore messages.
            msg.value?.let { Text(it, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.primary) }
        }
    }

    // Dialogue de restauration : code de recuperation + fichier choisi.
    if (restoreUri.value != null) {
        // Shown while restoreUri is non-null. Dismissing or cancelling clears the uri, which
        // closes the dialog but keeps any typed code.
        AlertDialog(
            onDismissRequest = { restoreUri.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val uri = restoreUri.value ?: return@TextButton
                    scope.launch {
                        // On failure the uri and the typed code stay set, so the dialog remains
                        // open for another try.
                        try {
                            val n = withContext(Dispatchers.IO) {
                                // The typed code is passed unchanged, and the import reads the
                                // chosen uri through ctx.
                                Backup.importFrom(ctx, uri, restoreCode.value)
                            }
                            // Clearing the uri closes the dialog, and clearing the code keeps it
                            // from being prefilled next time.
                            restoreUri.value = null
                            restoreCode.value = ""
                            // n is the count importFrom returns.
                            msg.value = "Restauration : $n opération(s) rejouée(s). Le plan est reconstruit."
                        } catch (e: Exception) {
                            // The exception message is shown on the main screen while the dialog
                            // stays open.
                            msg.value = "Restauration échouée : ${e.message}"
                        }
                    }
                }) { Text("Restaurer") }
            },
            dismissButton = { TextButton(onClick = { restoreUri.value = null }) { Text("Annuler") } },
            title = { Text("Restaurer un fichier") },
            text = {
                Column {
                    // The prompt and field map onto restoreCode, the value sent to importFrom.
                    Text("Saisissez le code de récupération du compte.")
                    // The placeholder shows the expected grouping only. Input is not checked
                    // against it here.
                    AppField("XXXXX-XXXXX-XXXXX-XXXXX", restoreCode.value, { restoreCode.value = it })
                }
            }
        )
    }
}

/**
 * Envoi sans internet : affiche un QR avec la cle a usage unique.
 */
@Composable
fun SendScreen(back: () -> Unit) {
    // Null until Transfer.prepare succeeds. Its payload becomes the QR image.
    val offer = remember { mutableStateOf<Transfer.Offer?>(null) }
    // Written from the worker thread below. Compose snapshot state accepts writes from other
    // threads.
    val status = remember { mutableStateOf("Préparation…") }
    val error = remember { mutableStateOf(false) }
    // derivedStateOf rebuilds the bitmap only when offer.value changes. It stays null while
    // preparing or after a failure.
    val bmp by remember { derivedStateOf { offer.value?.let { Transfer.qr(it.payload) } } }

    // Keyed on Unit, so the transfer starts once each time the screen enters composition.
    DisposableEffect(Unit) {
        // Uses a dedicated thread because prepare and serve block.
        val t = kotlin.concurrent.thread(start = true) {
            try {
                // A null result is treated as having no local network, and the user gets
                // instructions to connect.
                val o = Transfer.prepare()
                if (o == null) {
                    status.value = "Aucun réseau local détecté. Connectez ce téléphone à un Wi-Fi ou activez le point d'accès, puis recommencez."
                    error.value = true
                } else {
                    offer.value = o
                    status.value = "Sur l'autre téléphone : Plus > Sauvegarde > Recevoir, puis scannez ce QR (valable 5 minutes)."
                    // Blocks until the transfer ends or times out. ok tells the two outcomes
                    // apart.
                    val ok = o.serve()
                    status.value = if (ok) "Transfert terminé. Vous pouvez fermer cet écran." else "Transfert non effectué (délai dépassé)."
                    // Closed after serving, whether or not the transfer happened.
                    o.close()
                }
            } catch (e: Exception) {
                // Any failure in prepare or serve ends the thread with an error message.
                status.value = "Erreur : ${e.message}"; error.value = true
            }
        }
        // Leaving the screen closes the offer and interrupts the thread. runCatching absorbs
        // errors, including a second close after serve already closed it.
        onDispose { runCatching { offer.value?.close() }; t.interrupt() }
    }

    // Layout: the QR appears once bmp is non-null, with the status text under it.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), Arrangement.Top, Alignment.Start) {
        TopBar("Envoyer vers un autre téléphone", back)
        // Centred so the square QR and the warning line up.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AppCard {
                // aspectRatio(1f) keeps the QR square at full width.
                bmp?.let { Image(it.asImageBitmap(), "QR de transfert", Modifier.fillMaxWidth().aspectRatio(1f)) }
                // Error colour is used only after a failure or when no network was found.
                Text(status.value, Modifier.padding(top = 12.dp), color = if (error.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
            // Static warning shown under the card.
            Text("Ce QR contient une clé à usage unique : ne le montrez qu'au téléphone concerné.",
                Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * Reception sans internet : scanne le QR de l'autre telephone puis recoit le transfert.
 */
@Composable
fun ReceiveScreen(back: () -> Unit) {
    // Passed to the permission check and to receiveBackup.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Initial permission state. The launcher result below updates it.
    val hasCam = remember { mutableStateOf(hasPerm(ctx, Manifest.permission.CAMERA)) }
    // Granting permission flips hasCam and swaps the text for the scanner.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasCam.value = it }
    // Updated by receiveBackup and on failure.
    val status = remember { mutableStateOf<String?>("Scannez le QR affiché sur l'autre téléphone.") }
    // True from the first decoded QR until a failure.
    val busy = remember { mutableStateOf(false) }

    // Asks once on entry, only if the permission is missing.
    LaunchedEffect(Unit) { if (!hasCam.value) launcher.launch(Manifest.permission.CAMERA) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), Arrangement.Top, Alignment.Start) {
        TopBar("Recevoir depuis un autre téléphone", back)
        // Three cases: no permission shows the text, idle shows the scanner, busy shows only the
        // status.
        if (!hasCam.value) {
            Text("Autorisez la caméra pour scanner le QR.", Modifier.padding(16.dp))
        } else if (!busy.value) {
            // While busy the scanner leaves composition, and QrScanner's onDispose unbinds the
            // camera.
            QrScanner(Modifier.fillMaxWidth().weight(1f)) { text ->
                if (!busy.value) {
                    busy.value = true
                    status.value = "Transfert en cours…"
                    scope.launch {
                        try {
                            // status is passed in so receiveBackup can report progress.
                            receiveBackup(ctx, text, status)
                        } catch (e: Exception) {
                            // Resetting busy brings the scanner back for another attempt. After
                            // success busy stays true and the scanner stays hidden.
                            status.value = "Échec : ${e.message}"
                            busy.value = false
                        }
                    }
                }
            }
        }
        // orEmpty avoids a null in Text, since the state type allows null.
        Text(status.value.orEmpty(), Modifier.padding(16.dp))
    }
}

/**
 * Scanner de QR minimal (CameraX + ML Kit), convertit une image camera en
 * texte. Rappelle [onResult] des qu'un QR est lu.
 */
@Composable
fun QrScanner(modifier: Modifier, onResult: (String) -> Unit) {
    // Lifecycle the camera use cases are bound to.
    val owner = LocalLifecycleOwner.current
    // The analyzer is created once in the factory. Reading current.value means it always calls the
    // latest onResult passed in.
    val current = androidx.compose.runtime.rememberUpdatedState(onResult)
    // One-slot holder for the provider, which arrives asynchronously, so onDispose can reach it.
    val arr = remember { arrayOfNulls<androidx.camera.lifecycle.ProcessCameraProvider>(1) }
    DisposableEffect(Unit) {
        // Unbinds all use cases when the scanner leaves composition. Errors, or a provider not yet
        // set, are ignored.
        onDispose { runCatching { arr[0]?.unbindAll() } }
    }
    AndroidView(
        factory = { ctx ->
            val view = androidx.camera.view.PreviewView(ctx)
            val fut = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(ctx)
            fut.addListener({
                // Runs on the main executor once the provider future completes. Any exception
                // leaves the preview blank.
                try {
                    val provider = fut.get()
                    arr[0] = provider
                    val preview = androidx.camera.core.Preview.Builder().build()
                    // Connects the preview to the PreviewView returned by the factory.
                    preview.setSurfaceProvider(view.surfaceProvider)
                    // Restricted to QR codes so other barcode formats are not decoded.
                    val opts = com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE).build()
                    val scanner = com.google.mlkit.vision.barcode.BarcodeScanning.getClient(opts)
                    // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed and
                    // keeps only the newest.
                    val analysis = androidx.camera.core.ImageAnalysis.Builder()
                        .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    // Analysis callbacks run on the main thread, so onResult is called there too.
                    analysis.setAnalyzer(androidx.core.content.ContextCompat.getMainExecutor(ctx), object : androidx.camera.core.ImageAnalysis.Analyzer {
                        @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
                        override fun analyze(proxy: androidx.camera.core.ImageProxy) {
                            val media = proxy.image
                            // Frames without an image are closed at once. CameraX delivers no
                            // further frames until each proxy is closed.
                            if (media == null) { proxy.close(); return }
                            // Rotation is passed so ML Kit reads the frame upright.
                            val image = com.google.mlkit.vision.common.InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
                            // On success the first barcode with a non-null raw value is passed on.
                            // The complete listener closes the proxy after success or failure, so
                            // each frame is closed exactly once.
                            scanner.process(image)
                                .addOnSuccessListener { list -> list.firstNotNullOfOrNull { it.rawValue }?.let { value -> current.value(value) } }
                                .addOnCompleteListener { proxy.close() }
                        }
                    })
                    // Clears any earlier bindings so binding the same use cases again does not
                    // fail.
                    provider.unbindAll()
                    // Binds preview and analysis to the back camera for the owner's lifecycle.
                    provider.bindToLifecycle(owner, androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (_: Exception) { /* camera indisponible */ }
            }, androidx.core.content.ContextCompat.getMainExecutor(ctx))
            view
        },
        modifier = modifier
    )
}

// ---- État de l'écran, pour les gestionnaires à part (LaunchBackupAction, RestoreBackupAction…) ----

internal fun setBackupMessage(state: MutableState<String>, msg: String) { state.value = msg }

/**
 * Same assignment BackupScreen makes to pendingBytes. Null means nothing pending.
 */
internal fun setPendingData(state: MutableState<ByteArray?>, data: ByteArray?) { state.value = data }

/**
 * Returns the holder's current value. Called during composition, the read subscribes to changes.
 */
internal fun getRestoreUri(state: MutableState<android.net.Uri?>): android.net.Uri? = state.value

/**
 * With BackupScreen's holder, a non-null uri opens the restore dialog and null closes it.
 */
internal fun setRestoreUri(state: MutableState<android.net.Uri?>, uri: android.net.Uri?) { state.value = uri }

/**
 * Returns the typed code as stored, without trimming.
 */
internal fun getCodeInput(state: MutableState<String>): String = state.value

/**
 * Replaces the whole code text.
 */
internal fun setCodeInput(state: MutableState<String>, code: String) { state.value = code }
