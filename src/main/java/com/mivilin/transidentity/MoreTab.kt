package com.mivilin.transidentity

import android.app.Activity
import android.app.KeyguardManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.mivilin.registre.core.Session

/** Onglet Plus : réglages, outils et déconnexion. */
@Composable
fun MoreTab(nav: (Screen) -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    val smsReader = remember { mutableStateOf(Prefs.smsReader) }
    val confirmSms = remember { mutableStateOf(false) }
    val allowShots = remember { mutableStateOf(Prefs.allowScreenshots) }
    val confirmShots = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    // Screenshots are the only thing this tab confirms, so a confirmed device credential allows them.
    val credential = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) MoreTabAllowScreenshots(activity, allowShots)()
    }
    // Fingerprint when the phone has one; otherwise, or on its "Code du téléphone" button, the
    // device credential. Without any screen lock there is nothing to confirm, as at the app lock.
    val authenticate: (String, () -> Unit) -> Unit = { title, ok ->
        val askCredential = {
            ctx.getSystemService(KeyguardManager::class.java)!!.createConfirmDeviceCredentialIntent(title, null)
                ?.let { credential.launch(it) } ?: ok()
        }
        if (activity != null && Secure.fingerprintAvailable(ctx)) {
            Secure.fingerprint(activity, title, "Confirmez votre identité") { success, fallback ->
                if (success) ok() else if (fallback) askCredential()
            }
        } else askCredential()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        HeroBox {
            Text("Plus", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text(Session.name ?: Session.username ?: "", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            SectionTitle("Réglages", Modifier.padding(top = 10.dp))
            // Turning the reader off asks first; turning it on does not.
            SettingToggle(Ic.sms, "Lecture des SMS", "Enregistre chaque opération dès la réception du SMS.", smsReader.value) {
                if (it) { smsReader.value = true; Prefs.smsReader = true } else confirmSms.value = true
            }
            SettingToggle(Ic.shield, "Captures d'écran", "Autorisées après l'empreinte ou le code du téléphone.", allowShots.value) {
                if (it) confirmShots.value = true else {
                    Prefs.allowScreenshots = false
                    allowShots.value = false
                    activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
            SecondaryButton("Tester la voix", onClick = MoreTabSpeakDeposit, icon = Ic.volume)

            SectionTitle("Outils", Modifier.padding(top = 10.dp))
            listOf(
                Triple(Ic.flash, "Automatisation", Screen.Automation),
                Triple(Ic.cloud, "Sauvegarde", Screen.BackupHome),
                Triple(Icons.Default.Phone, "Dépôt", Screen.Deposit),
                Triple(Icons.Default.Person, "Mes clients", Screen.Clients),
            ).forEach { (icon, title, screen) ->
                AppCard(Modifier.padding(vertical = 4.dp), onClick = { nav(screen) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconBadge(icon)
                        Spacer(Modifier.width(12.dp))
                        Text(title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                    }
                }
            }

            SectionTitle("Compte", Modifier.padding(top = 10.dp))
            SecondaryButton("Se déconnecter", onClick = { confirmLogout.value = true },
                icon = Icons.AutoMirrored.Filled.ExitToApp)
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirmSms.value) AlertDialog(
        onDismissRequest = ConfirmSmsDismissAction(confirmSms),
        title = { Text("Couper la lecture des SMS ?") },
        text = { Text("Les nouvelles opérations ne seront plus enregistrées à la réception du SMS. Vous pourrez toujours choisir un SMS ou saisir une opération.") },
        confirmButton = { TextButton(onClick = SmsReaderOffAction(confirmSms, smsReader)) { Text("Couper") } },
        dismissButton = { TextButton(onClick = ConfirmSmsDismissAction(confirmSms)) { Text("Annuler") } },
    )
    if (confirmShots.value) AlertDialog(
        onDismissRequest = MoreTabDismissShotsConfirm(confirmShots),
        title = { Text("Autoriser les captures d'écran ?") },
        text = { Text("Les captures peuvent montrer les données des clients. Confirmez avec votre empreinte ou le code du téléphone.") },
        confirmButton = { TextButton(onClick = MoreTabEnableShots(authenticate, confirmShots, activity, allowShots)) { Text("Autoriser") } },
        dismissButton = { TextButton(onClick = MoreTabDismissShotsConfirm(confirmShots)) { Text("Annuler") } },
    )
    if (confirmLogout.value) AlertDialog(
        onDismissRequest = MoreTabDismissLogoutConfirm(confirmLogout),
        title = { Text("Se déconnecter ?") },
        text = { Text("Les opérations restent sur ce téléphone ; reconnectez-vous avec le même compte pour les envoyer.") },
        confirmButton = { TextButton(onClick = ConfirmLogoutAction(scope, confirmLogout)) { Text("Se déconnecter") } },
        dismissButton = { TextButton(onClick = MoreTabDismissLogoutConfirm(confirmLogout)) { Text("Annuler") } },
    )
}
