/*
 * Draws the sign-in flow as a single Compose screen that moves through the stages "login",
 * "pwchange", "terms" and "enroll2fa" until it reaches "full". Each button press calls the
 * TransApi action for the current stage. On success the next stage is read back from
 * Session.stage, or is "full" when that is null. A LaunchedEffect keyed on the stage loads the
 * TOTP enrollment secret and the legal terms when their stages open. Once the stage is "full",
 * onReady is called and nothing else is drawn.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.registre.core.Session
import com.mivilin.registre.core.errText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Round gradient badge with a gold ring and a white shield icon. The icon scales with the badge,
 * so 88.dp gives an icon of about 49.3.dp.
 */
@Composable
fun LogoMark(size: Dp = 84.dp) {
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(Brush.linearGradient(listOf(Brand.g500, Brand.g900)))
            .border(3.dp, Brand.gold, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(Ic.shield, null, Modifier.size(size * 0.56f), tint = Color.White)
    }
}

@Composable
fun TransLogin(onReady: () -> Unit) {
    var stage by remember {
        // Resumes the stage saved in Session only when a token exists and the session has not
        // expired. Otherwise, and whenever Session.stage is null, it starts at "login".
        mutableStateOf(if (Session.token != null && !Session.expired.value) Session.stage ?: "login" else "login")
    }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The username is prefilled from Session. The password always starts empty.
    var user by remember { mutableStateOf(Session.username ?: "") }
    var pass by remember { mutableStateOf("") }
    // Set from the login call's result, so the TOTP field appears only after the server asks for
    // it.
    var needTotp by remember { mutableStateOf(false) }
    var totp by remember { mutableStateOf("") }

    var newPass by remember { mutableStateOf("") }
    var newPass2 by remember { mutableStateOf("") }

    var termsOk by remember { mutableStateOf(false) }
    var terms by remember { mutableStateOf<JSONObject?>(null) }

    var secret by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }

    // The early return skips every composable below, including the loading effect.
    // LaunchedEffect(Unit) runs onReady once while this branch stays in the composition.
    if (stage == "full") {
        LaunchedEffect(Unit) { onReady() }; return
    }

    // Keyed on stage, so it runs again after every stage change. The null checks stop a second
    // fetch if a stage is reached again.
    LaunchedEffect(stage) {
        if (stage == "enroll2fa" && secret == null) {
            try {
                // If this fails, secret stays null and the "Activer" button stays disabled. Only
                // the error text is shown.
                secret = withContext(Dispatchers.IO) { TransApi.totpEnrollStart() }
            } catch (e: Exception) {
                error = e.errText()
            }
        }
        if (stage == "terms" && terms == null) {
            try {
                // While terms is null, the title and body fall back to their placeholder texts.
                terms = withContext(Dispatchers.IO) { TransApi.legalTerms() }
            } catch (e: Exception) {
                error = e.errText()
            }
        }
    }

    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand.g900, Brand.g700, Brand.g500)))
    ) {
        // The header takes 34% of the height and the form sheet takes the remaining 66%.
        Column(
            Modifier.fillMaxWidth().weight(0.34f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LogoMark(88.dp)
            Spacer(Modifier.height(14.dp))
            Text("Trans Identity", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Text("Vos opérations Mobile Money, en toute confiance", Modifier.padding(horizontal = 24.dp),
                color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    Surface(Modifier.fillMaxWidth().weight(0.66f), shape = RoundedCornerShape(30.dp, 30.dp, 0.dp, 0.dp),
        color = MaterialTheme.colorScheme.background) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(22.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // optString returns an empty string for a missing key, not null. So the fallback title is
        // shown only while the terms have not loaded yet.
        Text(when (stage) { "pwchange" -> "Nouveau mot de passe"; "enroll2fa" -> "Double authentification"
            "terms" -> terms?.optString("title") ?: "Conditions d'utilisation"; else -> "Connexion" },
            fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        when (stage) {
            "pwchange" -> {
                Text("Pour votre sécurité, choisissez un nouveau mot de passe avant de continuer.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                PasswordField("Nouveau mot de passe (10+ caractères, lettres et chiffres)", newPass) { newPass = it }
                PasswordField("Confirmer le mot de passe", newPass2) { newPass2 = it }
            }
            "terms" -> {
                // The terms body scrolls inside a box capped at 300.dp, which sits inside the
                // outer scrolling column.
                Box(
                    Modifier.fillMaxWidth().heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState())
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
                        .padding(12.dp)
                ) { Text(terms?.optString("body") ?: "Chargement…", fontSize = 13.5.sp) }
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Checking this box is the only way to enable the accept button in the "terms"
                    // stage.
                    Checkbox(termsOk, { termsOk = it })
                    Text("J'ai lu et j'accepte ces conditions.")
                }
            }
            "enroll2fa" -> {
                Text("Dans Google Authenticator, Microsoft Authenticator ou FreeOTP, ajoutez un compte avec cette clé (saisie manuelle, type « basée sur l'heure ») :",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                AppCard(Modifier.padding(vertical = 10.dp)) {
                    // Shows the raw enrollment key for manual entry. It is empty until the fetch
                    // above completes.
                    Text(secret ?: "")
                }
                AppField("Code à 6 chiffres affiché", code, { code = it }, keyboardType = KeyboardType.Number)
            }
            else -> {
                AppField("Identifiant", user, { user = it }, leadingIcon = Icons.Default.Person)
                OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    label = { Text("Mot de passe") }, leadingIcon = { Icon(Icons.Default.Lock, null) },
                    visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(14.dp), singleLine = true)
                // A blank code is sent as null at login, so the first attempt goes out without
                // TOTP.
                if (needTotp) AppField("Code à 6 chiffres (double authentification)", totp, { totp = it }, keyboardType = KeyboardType.Number)
            }
        }
        // The error is cleared at the start of each press and filled in by the failure handler or
        // by the loading effect.
        error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        // The button label and its action both follow the current stage.
        PrimaryButton(
            when (stage) { "pwchange" -> "Changer le mot de passe"; "enroll2fa" -> "Activer"
                "terms" -> "J'accepte"; else -> "Se connecter" },
            onClick = {
                busy = true; error = null
                scope.launch {
                    // Any exception from the stage action, including the local mismatch check,
                    // skips the stage update and lands in onFailure. The user stays on the same
                    // stage.
                    runCatching {
                        when (stage) {
                            "pwchange" -> { if (newPass != newPass2) throw Exception("Les deux mots de passe ne correspondent pas."); TransApi.changePassword(newPass) }
                            "terms" -> TransApi.acceptLegal()
                            "enroll2fa" -> TransApi.totpEnrollConfirm(code)
                            else -> needTotp = TransApi.login(user, pass, totp.ifBlank { null })
                        }
                        // Reached only after a successful action. The login branch also ends here,
                        // so the next stage depends on what the login call left in Session.stage.
                        stage = Session.stage ?: "full"
                    }.onFailure { error = it.errText() }
                    // Runs after both success and failure, so the loading state always clears.
                    busy = false
                }
            },
            enabled = (stage != "enroll2fa" || secret != null) && (stage != "terms" || termsOk),
            loading = busy
        )
        // Reads the expired flag each time the screen recomposes. A session that ended earlier
        // therefore shows this notice under the login form.
        if (Session.expired.value) {
            Spacer(Modifier.height(12.dp)); Text("Votre session a expiré. Reconnectez-vous.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.shield, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text("Données chiffrées sur ce téléphone", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
    }
    }
}

/**
 * Masked single-line field used for the two new-password inputs. Unlike the login password field,
 * it has no leading icon.
 */
@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(14.dp), singleLine = true)
}
