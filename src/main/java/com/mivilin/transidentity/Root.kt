/*
 * Gates the app behind two checks and then hosts its screen navigation. The device lock comes
 * first: while the caller's locked flag is true, the user is asked to confirm their device
 * credential, and only a successful result clears the flag. Next comes a session check. When it
 * passes, a back stack of Screen values drives animated navigation. When it fails, a login is
 * shown that refuses to switch accounts while another account still has unsent records. The
 * caller's openRec and goto values are read once per change and then reset to null.
 */
package com.mivilin.transidentity

import android.app.Activity
import android.app.KeyguardManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.registre.core.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Root(
    locked: MutableState<Boolean>,
    openRec: MutableState<String?>,
    goto: MutableState<String?>,
) {
    val ctx = LocalContext.current
    // Looked up once per composition and asserted non-null; the credential intent and the
    // device-security check both rely on it.
    val km = remember { ctx.getSystemService(KeyguardManager::class.java)!! }
    // Read once and kept by remember for as long as Root stays composed, so the lock branch below
    // uses this first reading.
    val deviceSecure = remember { km.isDeviceSecure }
    // Only RESULT_OK unlocks. A cancelled or failed prompt leaves locked true, so the lock screen
    // stays up and its button can launch the prompt again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) locked.value = false
    }
    // The intent is null when no credential can be confirmed, and the safe call then launches
    // nothing.
    fun askCredential() {
        km.createConfirmDeviceCredentialIntent("Trans Identity", "Déverrouillez pour accéder aux données.")
            ?.let { launcher.launch(it) }
    }
    // Incrémenté après chaque tentative de connexion pour reconstruire l'écran de login.
    var authTick by remember { mutableIntStateOf(0) }
    // Holds the previous owner's name while their unsent records block a login. It lives outside
    // the key block below, so its banner survives each rebuild of the login.
    var ownerBlock by remember { mutableStateOf<String?>(null) }

    if (locked.value) {
        // Without a device lock there is no credential to confirm, so the lock is lifted right
        // away. The credential intent would also be null, so nothing would launch.
        if (!deviceSecure) { LaunchedEffect(Unit) { locked.value = false }; return }
        // Runs once each time the locked branch enters composition, so the prompt opens by itself
        // without a tap.
        LaunchedEffect(Unit) { askCredential() }
        Column(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Brand.g900, Brand.g700)))
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoMark(size = 96.dp)
            Spacer(Modifier.height(18.dp))
            Text("Trans Identity est verrouillée", color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Text("Déverrouillez pour accéder à vos données.",
                color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp, bottom = 24.dp))
            PrimaryButton("Déverrouiller", onClick = { askCredential() })
        }
        return
    }
    // Gate d'auth (après verrou).
    val authed = Session.token != null && !Session.expired.value && Session.stage == "full"
    if (authed) {
        // Remembered inside the authed branch, so logging out drops the stack and the next login
        // starts again at Home alone.
        val nav = remember { mutableStateListOf<Screen>(Screen.Home) }
        // Notif → ouvre directement la fiche de l'enregistrement détecté (état "detected").
        LaunchedEffect(openRec.value) {
            // A Register screen is pushed only for a stored record whose state is "detected". The
            // id is cleared either way, and the restart caused by that null key does nothing.
            val id = openRec.value
            if (id != null) {
                if (Store.get(id)?.optString("state") == "detected") nav.add(Screen.Register(id))
                openRec.value = null
            }
        }
        // Navigation demandée depuis une notification.
        LaunchedEffect(goto.value) {
            // Any value not listed is ignored and only cleared. "messages" changes the tab instead
            // of pushing a screen.
            when (goto.value) {
                "scan_sms" -> nav.add(Screen.ScanSms)
                "messages" -> NavState.tab = 3
                "deposit" -> nav.add(Screen.Deposit)
            }
            goto.value = null
        }
        // Au démarrage : relance la synchronisation puis réconcilie le store avec le serveur.
        LaunchedEffect(Unit) {
            // Runs once per entry into the authed branch. The reconcile step runs on the IO
            // dispatcher, and any exception it throws is discarded, so it cannot break
            // composition.
            SyncScheduler.kick(ctx)
            withContext(Dispatchers.IO) {
                try { ServerSync.reconcileIfNeeded() } catch (e: Exception) {}
            }
        }
        // Disabled when only Home remains, so the system back action at the root is left to the
        // activity.
        BackHandler(enabled = nav.size > 1) { nav.removeAt(nav.lastIndex) }
        // Remembering these lambdas keeps the same instances across recompositions for every
        // screen that receives them.
        val go: (Screen) -> Unit = remember { { s -> nav.add(s) } }
        // The stack never goes below one entry, so nav.last() below always has a screen.
        val back: () -> Unit = remember { { if (nav.size > 1) nav.removeAt(nav.lastIndex) } }
        // Animation directionnelle : on compare la taille courante de la pile à la précédente
        // (capturée via SideEffect → lue seulement après stabilisation). Si la pile grandit,
        // c'est un push → l'écran suivant arrive de la droite. Si elle rétrécit, c'est un
        // retour → l'écran précédent revient en glissant de la gauche. Évite d'avoir à
        // tagger manuellement chaque navigation.
        var prevSize by remember { mutableIntStateOf(nav.size) }
        // Example: the stack is [Home] with prevSize 1, and a push to Detail gives size 2 ≥ 1, so
        // pushing is true; the SideEffect then stores 2. Going back gives size 1 < 2, so pushing
        // is false. An equal size, as on the first composition, counts as a push.
        val pushing = nav.size >= prevSize
        SideEffect { prevSize = nav.size }
        // On a push, the new screen enters from one fifth of the width to the right while the old
        // one drifts a tenth to the left; going back mirrors this. The exit fades in 200 ms,
        // faster than the 280 ms slide.
        AnimatedContent(
            targetState = nav.last(),
            label = "nav",
            transitionSpec = {
                if (pushing) {
                    (slideInHorizontally(tween(280)) { it / 5 } + fadeIn(tween(280))) togetherWith
                        (slideOutHorizontally(tween(280)) { -it / 10 } + fadeOut(tween(200)))
                } else {
                    (slideInHorizontally(tween(280)) { -it / 10 } + fadeIn(tween(280))) togetherWith
                        (slideOutHorizontally(tween(280)) { it / 5 } + fadeOut(tween(200)))
                }
            },
        ) { screen -> when (screen) {
            is Screen.Home -> HomeScreen(go)
            is Screen.Register -> RegisterScreen(screen.id, back)
            is Screen.Manual -> ManualScreen(go, back)
            is Screen.Pick -> PickScreen(go, back)
            is Screen.Detail -> DetailScreen(screen.id, go, back)
            is Screen.Client -> ClientDetailScreen(screen.key, go, back)
            is Screen.Clients -> ClientsScreen(go, back)
            is Screen.Deposit -> DepositScreen(back)
            is Screen.ScanSms -> ScanSmsScreen(go, back)
            is Screen.Automation -> AutomationScreen(back)
            is Screen.Chat -> ChatScreen(screen.id, screen.name, back)
            is Screen.BackupHome -> BackupScreen(go, back)
            is Screen.Send -> SendScreen(back)
            is Screen.Receive -> ReceiveScreen(back)
        } }
    } else {
        // Reconstruit le login à chaque changement d'authTick. Garde anti-mélange de comptes à la connexion.
        key(authTick) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Example: owner "a" has 3 unsent records and "b" logs in; the login is blocked
                // and the banner names "a". If "a" has none, the store is wiped and "b" becomes
                // the owner. On a first login, previous is null, so the store is wiped and the
                // owner is recorded. authTick changes in every case.
                TransLogin(onReady = {
                    val previous = Session.str("owner")
                    val current = Session.username
                    if (previous != null && previous != current && Store.unsyncedCount() > 0) {
                        // Ne jamais effacer des enregistrements non envoyés d'un autre compte.
                        ownerBlock = previous
                        // Clearing the auth keeps authed false on the next composition, so the
                        // blocked user stays on the login.
                        Session.clearAuth()
                    } else {
                        if (previous != current) {
                            // The wipe comes before the new owner is written, so the store never
                            // holds another account's records under the new owner.
                            Store.wipe()
                            Session.putStr("owner", current)
                        }
                        ownerBlock = null
                    }
                    authTick++
                })
                // Drawn over the login at the top centre for as long as ownerBlock is set; a
                // successful login clears it.
                ownerBlock?.let { previous ->
                    Surface(
                        Modifier.align(Alignment.TopCenter).padding(12.dp),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        // The previous owner's name is inserted so the user knows which account to
                        // log in with.
                        Text(
                            "Des enregistrements non envoyés appartiennent au compte « $previous ». Reconnectez-vous avec ce compte pour les envoyer avant de changer de compte.",
                            Modifier.padding(14.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
            }
        }
    }
}
