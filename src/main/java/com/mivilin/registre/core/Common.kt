/*
 * Shared building blocks for the app's activities: text and number helpers, a Luhn check, small
 * Compose widgets, a background loader, photo capture, a logout dialog, the shell that guards
 * screens, the activity entry point and an update banner. runApp creates the `locked` state and a
 * lifecycle observer that sets it again after a long stop, then hands that same state to AppShell.
 * AppShell shows, in order, the device-credential prompt, then LoginFlow until Session reports a
 * full, unexpired session, and only then the caller's content. PhotoCapture and UpdateBanner both
 * expose cache files through the FileProvider authority built from the package name plus
 * ".core.files".
 */
package com.mivilin.registre.core

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---------- Vues : le langage commun ----------
// Montants affichés sans décimales, suffixés de « F ».
fun money(c: Double) = "%,.0f F".format(Locale.FRANCE, c)
/**
 * Replacing the T with a space and keeping 16 characters drops seconds and any fraction or zone
 * suffix; null gives an empty string, and shorter input comes back whole.
 */
fun fmtIso(iso: String?) = iso?.replace('T', ' ')?.take(16) ?: ""   // AAAA-MM-JJ HH:MM
/**
 * PhotoCapture uses this to decide whether to open the camera directly or ask for the permission
 * first.
 */
fun hasPerm(ctx: Context, p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

// 15 chiffres et clé Luhn.
fun isLuhn(s: String): Boolean {
    // Java-style \d matches only ASCII digits, so every character later converts to 0..9.
    if (!Regex("^\\d{15}$").matches(s)) return false
    var sum = 0
    for (i in 0 until 15) {
        // i counts from the rightmost digit, so the check digit (i = 0) is never doubled and every
        // second digit to its left is.
        var d = s[14 - i] - '0'
        // Doubling and then subtracting 9 gives the digit sum of the product: 7 becomes 14, then
        // 5.
        if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9 }
        sum += d
    }
    // Example: "000000000000018" gives 8 from the check digit plus 1 doubled to 2, so the sum is
    // 10 and the string passes.
    return sum % 10 == 0
}

/**
 * With no onBack, an 8 dp spacer replaces the arrow; the title takes weight 1, which pushes the
 * actions to the far end.
 */
@Composable fun Header(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
        else Spacer(Modifier.width(8.dp))
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        actions()
    }
}
/**
 * The padding is added to the caller's modifier, so passing a custom one drops the default full
 * width; lines above 1 turn off single-line mode and set the minimum height.
 */
@Composable fun Field(label: String, value: String, onChange: (String) -> Unit, kb: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier.fillMaxWidth(), lines: Int = 1) =
    OutlinedTextField(value = value, onValueChange = onChange, modifier = modifier.padding(vertical = 3.dp),
        singleLine = (lines == 1), minLines = lines,
        label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = kb))
/**
 * Options are (key, label) pairs: the selection compares `value` with the key, and both the row
 * and the radio report the key; a value matching no key selects nothing.
 */
@Composable fun Choice(label: String, options: List<Pair<String, String>>, value: String, onChange: (String) -> Unit) {
    Text(label, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        options.forEach { (k, l) -> Row(Modifier.clickable { onChange(k) }.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = value == k, onClick = { onChange(k) }); Text(l, style = MaterialTheme.typography.bodyMedium) } }
    }
}
@Composable fun Chip(text: String, color: Color) =
    Surface(shape = MaterialTheme.shapes.small, color = color) { Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, style = MaterialTheme.typography.labelMedium) }
@Composable fun Notice(text: String, error: Boolean = false, warn: Boolean = false) {
    // error wins when both flags are set; warn uses a fixed colour that is not taken from the
    // theme.
    val c = when { error -> MaterialTheme.colorScheme.errorContainer; warn -> Color(0x33B26A00); else -> MaterialTheme.colorScheme.secondaryContainer }
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(c)) { Text(text, Modifier.padding(12.dp)) }
}
@Composable fun Panel(title: String? = null, content: @Composable ColumnScope.() -> Unit) =
    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { if (title != null) Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); content() } }

// ---------- Chargement en arrière-plan (IO) ----------
@Composable fun <T> loadState(key: Any?, block: () -> T): State<Pair<T?, String?>> =
    produceState<Pair<T?, String?>>(null to null, key) {
        // State starts as (null, null) while loading and ends as (result, null) or (null,
        // message); it restarts whenever `key` changes, and a block returning null looks the same
        // as loading.
        value = try { withContext(Dispatchers.IO) { block() } to null } catch (e: Exception) { null to errText(e) }
    }

// ---------- Photo ----------
// Le cliché passe par le FileProvider (authority "<package>.core.files"),
// dans un fichier du cache de l'appli, supprimé après lecture.
// Capture photo : caméra ou import depuis la galerie, au choix.
@Composable fun PhotoCapture(label: String, onJpeg: (ByteArray) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved with the activity's state, so a capture survives its recreation while the camera app is open.
    var camUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // msg and done below use plain remember, so they reset when the activity is recreated.
    var camFile by rememberSaveable { mutableStateOf<File?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    // Reads the whole stream on the IO dispatcher and then calls onJpeg on the composition's
    // coroutine; a null stream shows a message, and any pending camera file is deleted on every
    // path.
    fun handle(uri: Uri) {
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                if (bytes != null) { onJpeg(bytes); done = true; msg = null } else msg = "Photo illisible."
            } catch (e: Exception) { msg = "Erreur photo." }
            camFile?.delete(); camFile = null
        }
    }
    fun launchCamera(take: ManagedActivityResultLauncher<Uri, Boolean>) {
        // The millisecond timestamp gives each attempt its own file; getUriForFile throws if the
        // authority or cache path is not configured for the provider.
        val f = File(ctx.cacheDir, "cap_${System.currentTimeMillis()}.jpg")
        camFile = f
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".core.files", f)
        camUri = uri
        take.launch(uri)
    }
    // TakePicture reports whether an image was saved; on cancel or failure the file is deleted and
    // camUri still holds the old value.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = camUri
        if (ok && u != null) handle(u) else camFile?.delete()
    }
    // GetContent returns null when the user backs out, and that case is ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::handle) }
    // Only reached when the permission was missing; granting it opens the camera at once.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) launchCamera(take) else msg = "Autorisez la caméra (ou importez une photo)."
    }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // done stays true after the first success, so the label keeps its mark and the button
        // reads "Reprendre".
        Text(label + if (done) "  ✓ photo prête" else "", fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = {
                if (hasPerm(ctx, Manifest.permission.CAMERA)) launchCamera(take) else perm.launch(Manifest.permission.CAMERA)
            }) { Text(if (done) "Reprendre" else "Photographier") }
            OutlinedButton(onClick = { pick.launch("image/*") }) { Text("Importer") }
        }
        msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// ---------- Auth ----------
@Composable fun LogoutCard() {
    val scope = rememberCoroutineScope()
    // Controls the confirmation dialog; "Oui" calls logout with a callback that closes the dialog.
    var ask by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable { ask = true }) {
        Text("Se déconnecter", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, modifier = Modifier.padding(14.dp))
    }
    if (ask) AlertDialog(onDismissRequest = { ask = false },
        title = { Text("Se déconnecter ?") },
        confirmButton = { TextButton(onClick = { logout(scope) { ask = false } }) { Text("Oui") } },
        dismissButton = { TextButton(onClick = { ask = false }) { Text("Non") } })
}

// Coque commune : écran de déverrouillage (verrou de l'appareil),
// connexion, puis le contenu métier — affiché seulement à une session
// pleine (stage "full") et non expirée.
@Composable fun AppShell(title: String, subtitle: String, register: Boolean, locked: MutableState<Boolean>, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Assumes the keyguard service exists; isDeviceSecure is read once and kept while this
    // composable lives.
    val km = remember { ctx.getSystemService(KeyguardManager::class.java)!! }
    val secure = remember { km.isDeviceSecure }
    // Only RESULT_OK unlocks; a cancelled prompt leaves the locked screen and its button.
    val unlock = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { if (it.resultCode == Activity.RESULT_OK) locked.value = false }
    // LoginFlow's callback increments this, and key(authTick) then discards LoginFlow's remembered
    // state and re-reads Session.
    var authTick by remember { mutableIntStateOf(0) }
    // The intent is null when no credential is set, and then nothing launches.
    fun askUnlock() { km.createConfirmDeviceCredentialIntent(title, "Déverrouillez pour accéder aux données.")?.let(unlock::launch) }
    if (locked.value) {
        // Without a device lock, the state is cleared at once and no prompt is shown.
        if (!secure) { LaunchedEffect(Unit) { locked.value = false } }
        else {
            LaunchedEffect(Unit) { askUnlock() }
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$title est verrouillée", style = MaterialTheme.typography.titleLarge)
                Button(onClick = ::askUnlock, modifier = Modifier.padding(top = 16.dp)) { Text("Déverrouiller") }
            }
        }
        // While locked, neither the login nor the content is composed.
        return
    }
    // All three conditions must hold; any other stage shows the login flow again.
    val loggedIn = Session.token != null && !Session.expired.value && Session.stage == "full"
    if (!loggedIn) key(authTick) { LoginFlow(title, subtitle, register) { authTick++ } }
    else content()
}

// Point d'entrée commun des activités : écran sécurisé, verrouillage
// après plus d'une minute en arrière-plan.
fun ComponentActivity.runApp(title: String, subtitle: String, register: Boolean = false, content: @Composable () -> Unit) {
    // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps view.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    // Starts locked, so every launch goes through AppShell's unlock step.
    val locked = mutableStateOf(true)
    // Zero means the activity was never stopped, so the first ON_START cannot lock.
    var lastStop = 0L
    lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_STOP) lastStop = SystemClock.elapsedRealtime()
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes. For example,
        // a stop at 100000 and a start at 161000 give 61000, which locks; exactly 60000 does not.
        if (e == Lifecycle.Event.ON_START && lastStop != 0L && SystemClock.elapsedRealtime() - lastStop > 60_000) locked.value = true
    })
    setContent {
        RegistreTheme { AppShell(title, subtitle, register, locked, content) }
    }
}

// ---------- Bannière de mise à jour ----------
// Affichée seulement quand une mise à jour est annoncée pour la version courante.
@Composable fun UpdateBanner(currentCode: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<JSONObject?>(null) }
    // -1 means idle; 0..99 means a download is running and the progress bar replaces the button.
    var progress by remember { mutableStateOf(-1) }
    var err by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Any failure leaves info null, which hides the banner.
        try { info = withContext(Dispatchers.IO) { fetchUpdate(currentCode) } } catch (_: Exception) { }
    }

    // With no update info the composable emits nothing.
    val v = info ?: return
    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(12.dp)) {
            // optString yields an empty string for a missing key, so the name can be blank.
            Text("Mise à jour disponible : version ${v.optString("name")}", fontWeight = FontWeight.Bold)
            val notes = v.optString("notes")
            if (notes.isNotEmpty()) Text(notes, style = MaterialTheme.typography.bodySmall)
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // At 100, or after a reset to -1, the button shows again.
            if (progress in 0..99) {
                LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            } else {
                Button(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), onClick = {
                    progress = 0; err = null
                    scope.launch {
                        try {
                            // fetchApk runs on the IO dispatcher and reports percentages through
                            // the lambda, which drives the bar.
                            val file = withContext(Dispatchers.IO) { fetchApk(ctx, v) { progress = it } }
                            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".core.files", file)
                            // Hands the APK to the system's handler for its MIME type; NEW_TASK is
                            // needed because ctx may not be an Activity, and the read grant lets
                            // the handler open the provider URI.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                            progress = -1
                        } catch (e: Exception) { err = errText(e); progress = -1 }
                    }
                }) { Text("Télécharger et installer") }
            }
        }
    }
}
