/*
 * Runs live ID-card capture: CnibScanner asks for camera permission, hosts LiveCameraView, and
 * feeds each OCR result into a ScanAcc accumulator. Whenever that accumulator reports changes, a
 * tick counter is bumped, and the tick recomputes the missing fields, the document type and the
 * required keys. LiveCameraView binds a CameraX preview and analysis stream, accepts at most one
 * frame per 350 ms, and tries other OCR rotations until text appears. It hands the text lines and
 * an optional bitmap back through onText. When no field is missing, the screen vibrates, waits 1.2
 * s and calls onDone with the assembled Cnib and the photo bytes held in PhotoHolder; ScanOverlay
 * and CheckRow only draw.
 */
package com.mivilin.transidentity

import android.Manifest
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

// ============================================================ //
//  CNIB SCANNER — reconnaissance par champ                      //
// ============================================================ //

/**
 * Capture automatique de la carte : la caméra tourne, ML Kit lit, et chaque champ
 * reconnu s'allume jusqu'à ce que tout soit rempli. La saisie manuelle reste
 * toujours disponible.
 */
@Composable
fun CnibScanner(
    onDone: (Cnib, ByteArray?) -> Unit,
    onManual: (Cnib) -> Unit,
    onCancel: () -> Unit
) {
    val ctx = LocalContext.current
    // Starts from the current permission state, and the launcher result writes back into it, so
    // the screen switches from the prompt to the camera without being rebuilt.
    var granted by remember { mutableStateOf(hasPerm(ctx, Manifest.permission.CAMERA)) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the automatic request fires once on first composition; any later request
    // comes only from the button in the denied view.
    LaunchedEffect(Unit) { if (!granted) permLauncher.launch(Manifest.permission.CAMERA) }

    // acc is a plain remembered object, so changing it does not recompose anything; that is why
    // tick exists.
    val acc = remember { ScanAcc() }
    val photoHolder = remember { PhotoHolder() }        // stockage non observé
    val scope = rememberCoroutineScope()
    var tick by remember { mutableIntStateOf(0) }       // incrémenté quand les champs lus changent
    var torch by remember { mutableStateOf(false) }
    var cameraRef by remember { mutableStateOf<Camera?>(null) }
    var autoSeconds by remember { mutableIntStateOf(0) }
    var camError by remember { mutableStateOf<String?>(null) }
    val haptic = LocalHapticFeedback.current

    // These three values recompute only when tick changes, so any change to acc that must show on
    // screen has to be followed by tick++, as happens in onText and in the chip handler.
    val missing = remember(tick) { acc.missing() }
    val docType = remember(tick) { acc.type() }
    val required = remember(tick) { acc.requiredKeys() }
    val allDone = missing.isEmpty()

    // Counts whole seconds since the screen opened; the loop ends when the composable leaves
    // composition, and the count is shown in the button label once everything is read.
    LaunchedEffect(Unit) { while (true) { delay(1000); autoSeconds++ } }
    // Re-runs when either key changes, so a torch toggled before binding is applied as soon as
    // onCamera delivers the Camera; while cameraRef is null the safe calls do nothing.
    LaunchedEffect(torch, cameraRef) { cameraRef?.cameraControl?.enableTorch(torch) }

    // À 100 % : vibration, courte pause, puis on rend le résultat.
    LaunchedEffect(allDone) {
        // The effect restarts whenever allDone changes, so if it turns false during the 1200 ms
        // delay (for example when a chip tap adds required keys), the coroutine is cancelled and
        // onDone is not called.
        if (allDone) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            delay(1200)
            // photoHolder.bytes is read at this instant, after the pause, so the result carries
            // whatever the latest bitmap processing has stored by then.
            onDone(acc.toCnib(), photoHolder.bytes)
        }
    }

    // The system back gesture takes the same path as the close button.
    BackHandler { onCancel() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // ---- Flux caméra + OCR temps réel ----
        if (granted) {
            // onText is invoked from the ML Kit success listener, which runs on the main thread
            // when no executor is given. Bitmaps are requested only while photoHolder.score is
            // below 5, so conversion stops once a frame with 5 or 6 key fields has been kept.
            LiveCameraView(
                modifier = Modifier.fillMaxSize(),
                onCamera = { cameraRef = it },
                onError = { camError = it },
                wantBitmap = { photoHolder.score < 5 },
                onText = { lines, bmp, rotation ->
                    val changed = acc.feedOcr(lines)
                    if (changed > 0) tick++
                    // On ne garde la photo que si au moins 3 champs clés sont lus,
                    // et seulement si c'est mieux que la précédente.
                    if (bmp != null) {
                        // Re-parses only this frame's lines rather than the accumulated values, so
                        // the score measures one photo. Example: a frame showing name, first names
                        // and birth date gives detected = 3 and is kept if score was 0 to 2. A
                        // later frame with 4 replaces it, and another frame with 3 is ignored.
                        val p = CnibParser.parse(Layout.text(lines))
                        val detected = listOf(p.lastName, p.firstNames, p.birthDate, p.issued, p.expires, p.nip)
                            .count { it.isNotBlank() }
                        if (detected >= 3 && detected > photoHolder.score) {
                            photoHolder.score = detected
                            // The score is raised before the background job starts, so a following
                            // frame with the same count does not launch a second job.
                            scope.launch(Dispatchers.Default) { processBitmap(bmp, rotation, photoHolder) }
                        }
                    }
                    changed
                }
            )
            // The overlay is drawn only over a live camera, never over the permission prompt.
            ScanOverlay(done = allDone)
        } else {
            // Shown while permission is denied; the button re-launches the same permission
            // request.
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Ic.scan, null, Modifier.size(64.dp), tint = Color.White)
                Spacer(Modifier.height(16.dp))
                Text("La caméra est nécessaire pour scanner la CNIB.", color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Autoriser la caméra", onClick = { permLauncher.launch(Manifest.permission.CAMERA) })
            }
        }

        // ---- Barre haute ----
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onCancel, modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.4f))) { Icon(Icons.Default.Close, "Fermer", tint = Color.White) }
            Spacer(Modifier.weight(1f))
            Text("Scanner la carte", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            FilledTonalIconButton(
                onClick = { torch = !torch },
                colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = if (torch) Brand.gold else Color.Black.copy(alpha = 0.4f))
            ) { Icon(Ic.flash, "Lampe", tint = if (torch) Color.Black else Color.White) }
        }

        // camError is filled by LiveCameraView's onError when binding throws, and appears as a
        // banner 70 dp from the top, below the top bar.
        camError?.let {
            Surface(
                Modifier.align(Alignment.TopCenter).padding(start = 16.dp, end = 16.dp, top = 70.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.errorContainer
            ) { Text(it, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp) }
        }

        // ---- Confirmation « tout est bon » ----
        AnimatedVisibility(allDone, Modifier.align(Alignment.Center),
            enter = fadeIn() + scaleIn(initialScale = 0.6f), exit = fadeOut()
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(108.dp).clip(CircleShape).background(Brand.deposit),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Default.Check, null, Modifier.size(56.dp), tint = Color.White) }
                Spacer(Modifier.height(12.dp))
                Surface(shape = RoundedCornerShape(14.dp), color = Brand.deposit) {
                    Text(
                        "Excellent ! Toutes les informations sont lues",
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                    )
                }
            }
        }

        // ---- Panneau guidage + chips + champs ----
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
            color = MaterialTheme.colorScheme.surface, shadowElevation = 12.dp
        ) {
            Column(Modifier.padding(18.dp)) {
                // Branches are tested in order and the first match wins. missing.size ==
                // required.size means nothing has been read yet, so that guidance comes before any
                // type-specific tip.
                val tip: String = when {
                    allDone -> "Toutes les informations sont lues."
                    missing.size == required.size -> "Placez la carte (CNIB, carte AES ou carte militaire) dans le cadre, bien à plat et éclairée. Le type est reconnu tout seul."
                    // For a military card this tip is shown whatever is still missing.
                    docType == "military" ->
                        "Montrez le recto de la carte militaire : nom, prénoms, matricule et date de naissance."
                    docType == "aes" &&
                        (missing.contains("card_serial") || missing.contains("last_name") ||
                            missing.contains("first_names") || missing.contains("birth_date") ||
                            missing.contains("issued_at") || missing.contains("expires_at")) ->
                        "Carte AES : gardez la face avant bien à plat, nom, dates et numéro doivent être visibles."
                    // Example: last_name read but card_serial missing means the front is done, so
                    // the user is asked for the back. If card_serial is read but last_name is
                    // missing, this branch fails and the next one asks for the front.
                    missing.contains("card_serial") && (!missing.contains("last_name") || !missing.contains("issued_at")) ->
                        "Retournez la carte : montrez le VERSO (les 3 lignes de chevrons « < < < »)."
                    missing.contains("last_name") || missing.contains("issued_at") || missing.contains("first_names") ->
                        "Montrez le RECTO de la carte (nom, prénoms, dates)."
                    else -> "Placez la CNIB dans le cadre, bien à plat et éclairée."
                }
                Text(tip, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))

                // Chips CNIB / AES / Militaire : auto-détectée, tap forcé pour corriger
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label says "detected" only once a type is either recognised by acc or
                    // forced by a tap.
                    val tagText = if (acc.detectedType() == null && acc.forcedType == null) "Carte :" else "Carte détectée :"
                    Text(tagText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    for ((type, lab) in listOf("cnib" to "CNIB", "aes" to "AES", "military" to "Militaire")) {
                        // A chip is highlighted only when the type is confirmed, so the default
                        // type returned by acc.type() is not shown as selected. A tap sets
                        // forcedType and bumps tick so type, required keys and missing fields
                        // recompute.
                        FilterChip(
                            selected = docType == type && (acc.detectedType() != null || acc.forcedType != null),
                            onClick = { acc.forcedType = type; tick++ },
                            label = { Text(lab) }
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))

                // Barre de progression globale
                LinearProgressIndicator(
                    progress = { progressOf(required, missing) },
                    modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(50)),
                    color = Brand.deposit,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                Spacer(Modifier.height(12.dp))

                // Champs requis sur 2 colonnes, la première prend l'élément en plus.
                val half = (required.size + 1) / 2
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                        // A non-null acc.value(k) is what marks the field as read in CheckRow.
                        for (k in required.take(half)) CheckRow(k, docType, acc.value(k))
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                        for (k in required.drop(half)) CheckRow(k, docType, acc.value(k))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Hands over the current, possibly partial Cnib whether or not the scan is
                // complete; after completion the same button shows the elapsed seconds.
                TextButton(onClick = { onManual(acc.toCnib()) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    if (allDone) {
                        Text("C’est fait · ${autoSeconds}s")
                    } else {
                        Icon(Icons.Default.Edit, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Saisir / corriger manuellement")
                    }
                }
            }
        }
    }
}

/**
 * A non-null value turns the icon to Brand.deposit and adds a one-line value under the label. The
 * label is looked up with both the key and the document type.
 */
@Composable
private fun CheckRow(key: String, docType: String, value: String?) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.CheckCircle, null, Modifier.size(18.dp),
            tint = if (value != null) Brand.deposit else MaterialTheme.colorScheme.outlineVariant
        )
        Spacer(Modifier.width(6.dp))
        Column {
            Text(
                RequiredFields.label(key, docType),
                color = if (value != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp, fontWeight = FontWeight.Medium
            )
            if (value != null) {
                Text(
                    value,
                    color = MaterialTheme.colorScheme.primary, fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The frame corners turn Brand.deposit when done is true, and the sweeping line is drawn only
 * while it is false.
 */
@Composable
private fun ScanOverlay(done: Boolean) {
    val inf = rememberInfiniteTransition(label = "scan")
    // t runs linearly from 0 to 1 over 1900 ms, then back, forever.
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(1900, easing = LinearEasing), RepeatMode.Reverse), label = "line")
    val accent = if (done) Brand.deposit else Color.White
    // The offscreen layer is needed so that BlendMode.Clear below erases only this canvas's dark
    // veil, leaving the camera preview visible through the card window.
    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        drawRect(Color.Black.copy(alpha = 0.58f))
        val w = size.width * 0.9f
        // On a canvas 1080 px wide, w = 972, h = 972 / 1.586 ≈ 612.9 and left = 54; the window
        // starts at 20 % of the height.
        val h = w / 1.586f
        val left = (size.width - w) / 2f
        val top = size.height * 0.2f
        drawRoundRect(Color.Transparent, topLeft = Offset(left, top),
            size = Size(w, h), cornerRadius = CornerRadius(26f), blendMode = BlendMode.Clear)
        // c is the length of each corner arm and s its stroke width, both in pixels; in corner(),
        // the signs sx and sy point the two arms inward from each corner.
        val c = 54f; val s = 9f
        fun corner(x: Float, y: Float, sx: Float, sy: Float) {
            drawLine(accent, Offset(x, y), Offset(x + sx * c, y), s, cap = StrokeCap.Round)
            drawLine(accent, Offset(x, y), Offset(x, y + sy * c), s, cap = StrokeCap.Round)
        }
        corner(left, top, 1f, 1f); corner(left + w, top, -1f, 1f)
        corner(left, top + h, 1f, -1f); corner(left + w, top + h, -1f, -1f)
        if (!done) {
            // At t = 0 the line sits at top + 14, and at t = 1 it sits at top + h − 14, so it
            // stays 14 px inside the window.
            val ly = top + 14f + (h - 28f) * t
            drawLine(Brush.horizontalGradient(listOf(Color.Transparent, Brand.g300, Color.Transparent),
                left, left + w), Offset(left + 12f, ly), Offset(left + w - 12f, ly), 5f, cap = StrokeCap.Round)
        }
    }
}

/** Rotations essayées en plus de celle donnée par le capteur. */
private val OCR_ROTS = intArrayOf(0, 90, 270, 180)

/** Caméra CameraX + ML Kit OCR : une frame analysée toutes les 350 ms au plus,
 *  bitmap capturé seulement si wantBitmap() le demande ; caméra, ML Kit et
 *  exécuteur libérés via DisposableEffect. */
@Composable
fun LiveCameraView(
    modifier: Modifier,
    onCamera: (Camera) -> Unit,
    onError: (String) -> Unit,
    wantBitmap: () -> Boolean,
    onText: (List<OcrLine>, Bitmap?, rotation: Int) -> Int
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer closure is created once in the factory, so it reads these holders to always
    // call the latest lambdas instead of those captured at first composition.
    val onTextState = rememberUpdatedState(onText)
    val onCameraState = rememberUpdatedState(onCamera)
    val onErrorState = rememberUpdatedState(onError)
    val wantBitmapState = rememberUpdatedState(wantBitmap)
    // A single thread runs the analyzer one frame at a time, in order, which the counters declared
    // inside the listener depend on.
    val analyzeExec = remember { Executors.newSingleThreadExecutor() }
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    // The provider is only known once the future completes. This one-slot array lets onDispose
    // reach it; if disposal happens first, the listener binds nothing.
    val providerRef = remember { arrayOfNulls<ProcessCameraProvider>(1) }

    // onDispose runs when the view leaves composition and releases the camera binding, the
    // recognizer and the executor.
    DisposableEffect(Unit) {
        onDispose {
            // On libère la caméra, ML Kit et l'exécuteur
            try { providerRef[0]?.unbindAll() } catch (_: Exception) {}
            providerRef[0] = null
            runCatching { recognizer.close() }
            // After shutdown, isShutdown is true, which the provider listener checks so it binds
            // nothing if the screen is already gone.
            runCatching { analyzeExec.shutdown() }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PreviewView(ctx).apply {
                // FILL_CENTER scales the preview to cover the whole view and crops what overflows.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                val providerFuture = ProcessCameraProvider.getInstance(ctx)
                // The listener runs on the main executor because CameraX requires bindToLifecycle
                // to be called on the main thread.
                providerFuture.addListener({
                    try {
                        val provider = providerFuture.get()
                        // If disposal happened before the future completed, nothing is bound, so
                        // the camera does not stay attached to a screen that no longer exists.
                        if (analyzeExec.isShutdown) return@addListener
                        providerRef[0] = provider

                        val preview = Preview.Builder().build().also { it.setSurfaceProvider(surfaceProvider) }
                        // KEEP_ONLY_LATEST holds just the newest frame while one is still open.
                        // Because each proxy is closed only after ML Kit completes, at most one
                        // frame is being recognised at a time.
                        val analysis = ImageAnalysis.Builder()
                            // 1080×1920 = résolution cible portrait
                            .setTargetResolution(android.util.Size(1080, 1920))
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()

                        // These counters belong to this one analyzer and persist across frames.
                        var lastShot = 0L
                        var frameCount = 0
                        var probe = 0            // balaye les rotations
                        var bestRot = -1         // index de la rotation ayant déjà donné du texte
                        analysis.setAnalyzer(analyzeExec) { proxy: ImageProxy ->
                            val now = SystemClock.elapsedRealtime()
                            val mediaImage = proxy.image
                            // Throttle: a frame arriving within 350 ms of the last accepted one is
                            // closed at once. Example: one accepted at 1000 ms means a frame at
                            // 1200 ms is dropped and one at 1360 ms is used. Closing is required,
                            // or no further frames are delivered.
                            if (mediaImage == null || now - lastShot < 350) { proxy.close(); return@setAnalyzer }
                            lastShot = now; frameCount++
                            // Balaie les 4 sens ; dès qu'un a du texte, on y reste.
                            // On re-sonde un sens différent 1 fois sur 4 si la rotation est connue.
                            val rotIndex = if (bestRot >= 0 && frameCount % 4 != 0) bestRot else probe++ % 4
                            val deviceRot = proxy.imageInfo.rotationDegrees
                            // Example: a sensor rotation of 90 plus OCR_ROTS[2] = 270 gives 360 %
                            // 360 = 0.
                            val effRot = (deviceRot + OCR_ROTS[rotIndex]) % 360
                            // Bitmap seulement si l'appelant en veut un
                            var bmp: Bitmap? = null
                            // The caller is asked on every accepted frame; if toBitmap throws, bmp
                            // stays null and OCR goes on without a photo.
                            if (wantBitmapState.value()) {
                                try { bmp = proxy.toBitmap() } catch (_: Throwable) {}
                            }
                            try {
                                // mediaImage belongs to the proxy, so the proxy must stay open
                                // until recognition ends; that is why it is closed in the
                                // completion listener rather than here.
                                val image = InputImage.fromMediaImage(mediaImage, effRot)
                                recognizer.process(image)
                                    .addOnSuccessListener { vt ->
                                        val lines = ArrayList<OcrLine>()
                                        for (block in vt.textBlocks) for (ln in block.lines)
                                            // A line without a bounding box gets left and top of
                                            // -1 and a height of 0.
                                            lines.add(OcrLine(ln.text, ln.boundingBox?.left ?: -1, ln.boundingBox?.top ?: -1, ln.boundingBox?.height() ?: 0))
                                        // Mémorise le sens qui marche
                                        if (lines.any { it.text.isNotBlank() }) bestRot = rotIndex
                                        // The count of changed fields returned by onText is not
                                        // used here.
                                        onTextState.value(lines, bmp, effRot)
                                    }
                                    .addOnCompleteListener { proxy.close() }
                            } catch (_: Exception) { proxy.close() }
                        }

                        // Clears whatever this process-wide provider had bound, so the bind below
                        // starts from nothing.
                        provider.unbindAll()
                        // A failure here falls into the catch below and is reported through
                        // onError instead of crashing.
                        val cam = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                        // Reports the bound Camera so the parent can drive the torch.
                        onCameraState.value(cam)
                    } catch (e: Exception) {
                        // Caméra indisponible ou déjà utilisée
                        onErrorState.value(
                            "La caméra n'est pas disponible sur cet appareil ou est utilisée par une autre application. " +
                                "Fermez-la puis réessayez, ou saisissez les informations manuellement."
                        )
                    }
                }, ContextCompat.getMainExecutor(ctx))
            }
        }
    )
}
