/*
 * Supplies the app's Material 3 color theme, a table that turns server error codes into French
 * user messages, and a multi-stage sign-in screen. LoginFlow keeps its current stage as a string
 * and draws one form per stage. A single button submits that form on a coroutine and then picks
 * the next stage from flags read on Session. After a successful login the gates run in order:
 * terms if not yet accepted, then the forced password change, then 2FA enrollment, and finally
 * "full", which hands control back through onReady. Any failure is turned into text by errText and
 * shown under the form.
 */
package com.mivilin.registre.core

import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Thème + écran de connexion (identifiants, 2FA, conditions et changement de mot de passe obligatoire).

@Composable
fun RegistreTheme(content: @Composable () -> Unit) {
    // The palette follows the system dark-mode setting and is recomputed whenever that setting
    // changes during composition.
    val dark = isSystemInDarkTheme()
    // Only primary and onPrimary are overridden, plus secondary in light mode. Every other role
    // keeps the Material 3 default for that scheme.
    val colors = if (dark) darkColorScheme(primary = Color(0xFF43C48E), onPrimary = Color(0xFF00210F))
    else lightColorScheme(primary = Color(0xFF0B5C3B), onPrimary = Color.White, secondary = Color(0xFF1D5FA8))
    MaterialTheme(colorScheme = colors, content = content)
}

/**
 * Keys are the error codes carried by Api.ApiError. errText looks them up first, so a code added
 * here overrides any hint the server sends.
 */
val ERRORS = mapOf(
    "invalid_credentials" to "Identifiant ou mot de passe incorrect.",
    "locked" to "Compte verrouillé 15 minutes (trop d'essais).",
    "forbidden" to "Ce compte n'a pas accès à cette application.",
    "totp_required" to "Code de double authentification requis.",
    "invalid_totp" to "Code de double authentification incorrect.",
    "weak_password" to "10 caractères minimum, avec lettres et chiffres.",
    "same_password" to "Choisissez un mot de passe différent de l'ancien.",
    "too_many_requests" to "Trop de tentatives, patientez un moment.",
    "duplicate" to "Cette transaction est déjà enregistrée.",
    "unparseable" to "SMS non reconnu.",
    "invalid_imei" to "IMEI invalide : 15 chiffres avec clé de contrôle correcte (composer *#06#).",
    "reported_device" to "Téléphone déclaré perdu ou volé.",
    "already_identified" to "Ce téléphone est déjà identifié.",
    "exists" to "Ce compte existe déjà.",
    "invalid_code" to "Code invalide ou expiré.",
    "proof_required" to "La photo de la déclaration de police est obligatoire.",
    "live_photo_required" to "La photo de l'écran *#06# est obligatoire.",
    "invalid_nip" to "Numéro d'identification (NIP) invalide.",
    "invalid_name" to "Nom ou prénoms invalides.",
    "not_found" to "Introuvable.",
    "bad_state" to "Action impossible dans l'état actuel.",
)

/**
 * Resolution order for an ApiError: the local ERRORS text, then the body's "hint", then a generic
 * "Erreur : code". For example, code "locked" gives the lockout text. An unknown code "x" whose
 * body has no hint gives "Erreur : x", because optString returns an empty string for a missing key
 * and ifEmpty catches it.
 */
fun errText(e: Throwable): String = when (e) {
    is Api.Offline -> "Pas de connexion au serveur. Réessayez quand le réseau revient."
    is Api.ApiError -> ERRORS[e.code] ?: e.body.optString("hint").ifEmpty { "Erreur : ${e.code}" }
    else -> e.message ?: "Erreur inconnue"
}
/**
 * Both this extension and errText(Throwable) would compile to the same static JVM signature, so
 * the JVM name is changed to avoid a declaration clash.
 */
@JvmName("errTextOf") fun Throwable.errText(): String = errText(this)

// The sign-in gates that follow the terms: the forced password change, then 2FA enrollment.
private fun afterTerms() = if (Session.mustChangePassword) "pwchange" else afterPasswordChange()
/**
 * The last gate: users without an enrolled authenticator must enroll before reaching "full".
 */
private fun afterPasswordChange() = if (Session.totpEnrolled) "full" else "enroll2fa"

@Composable
fun LoginFlow(title: String, subtitle: String, register: Boolean = false, onReady: () -> Unit) {
    // This is computed once per composition. An absent token or an expired session always starts
    // at "login"; otherwise the saved Session.stage is resumed, falling back to "login" when it is
    // null.
    var stage by remember { mutableStateOf(if (Session.token == null || Session.expired.value) "login" else (Session.stage ?: "login")) }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The identifier is prefilled from the session so a user whose session expired only retypes
    // the password.
    var user by remember { mutableStateOf(Session.username ?: "") }
    var pass by remember { mutableStateOf("") }
    var totp by remember { mutableStateOf("") }
    var needTotp by remember { mutableStateOf(false) }
    var newPass by remember { mutableStateOf("") }
    var newPass2 by remember { mutableStateOf("") }
    var regName by remember { mutableStateOf("") }
    var regPhone by remember { mutableStateOf("") }
    // This is the 2FA key, loaded lazily on entering enroll2fa. While it is null, the submit
    // button stays disabled for that stage.
    var secret by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    // The terms document; its title, body and version fields are read below, and the version is
    // sent back on acceptance.
    var terms by remember { mutableStateOf<JSONObject?>(null) }
    var termsOk by remember { mutableStateOf(false) }
    // Once every gate is passed, no UI is built. onReady runs once from an effect, not directly
    // during composition.
    if (stage == "full") { LaunchedEffect(Unit) { onReady() }; return }

    // The effect is keyed on stage, so it reruns at each stage change. The null checks skip
    // refetching data already loaded in this composition. On failure the value stays null and the
    // error is shown; it is retried only on the next change of stage.
    LaunchedEffect(stage) {
        if (stage == "enroll2fa" && secret == null) {
            try { secret = withContext(Dispatchers.IO) { fetchTwoFactorSecret() } } catch (e: Exception) { error = errText(e) }
        }
        if (stage == "terms" && terms == null) {
            try { terms = withContext(Dispatchers.IO) { fetchTerms() } } catch (e: Exception) { error = errText(e) }
        }
    }

    // The whole form scrolls so that long content or an open keyboard does not hide the button.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Text(title, fontSize = 28.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))

        // The else branch serves "login" and any unrecognised stage value.
        when (stage) {
            "pwchange" -> {
                Text("Vous devez choisir un nouveau mot de passe avant de continuer.", color = MaterialTheme.colorScheme.error)
                OutlinedTextField(newPass, { newPass = it }, label = { Text("Nouveau mot de passe (10 caractères min.)") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(newPass2, { newPass2 = it }, label = { Text("Confirmer") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            "register" -> {
                OutlinedTextField(regName, { regName = it }, label = { Text("Nom et prénoms") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(regPhone, { regPhone = it }, label = { Text("Téléphone (10 chiffres)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(pass, { pass = it }, label = { Text("Mot de passe (10 caractères min.)") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            "terms" -> {
                // The fallback title shows only while terms is null. A loaded document without a
                // title gives an empty string from optString.
                Text(terms?.optString("title") ?: "Conditions d'utilisation", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                // The terms body scrolls inside its own box, capped at 320dp, so the checkbox and
                // button stay reachable below it.
                Box(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState())
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium).padding(12.dp)) {
                    Text(terms?.optString("body") ?: "Chargement…")
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
                    Checkbox(termsOk, { termsOk = it })
                    Text("J'ai lu et j'accepte ces conditions.")
                }
            }
            "enroll2fa" -> {
                Text("Double authentification obligatoire. Dans Google Authenticator, Microsoft Authenticator ou FreeOTP, ajoutez un compte avec cette clé (saisie manuelle, type « basée sur l'heure ») :")
                // Groups the key in fours for manual entry, e.g. "ABCDEFGHIJ" becomes "ABCD EFGH
                // IJ".
                Text(secret?.chunked(4)?.joinToString(" ") ?: "…", fontFamily = FontFamily.Monospace,
                    fontSize = 20.sp, modifier = Modifier.padding(12.dp))
                OutlinedTextField(code, { code = it }, label = { Text("Code à 6 chiffres") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
            else -> {
                OutlinedTextField(user, { user = it }, label = { Text("Identifiant") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(pass, { pass = it }, label = { Text("Mot de passe") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                // The code field appears only after the server has answered totp_required to a
                // login attempt.
                if (needTotp) {
                    OutlinedTextField(totp, { totp = it }, label = { Text("Code authenticator (6 chiffres)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            }
        }

        error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))

        // Blocks resubmission while a request runs, enrollment before the key is loaded, and
        // acceptance before the box is ticked.
        Button(
            enabled = !busy && (stage != "enroll2fa" || secret != null) && (stage != "terms" || termsOk),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                error = null; busy = true
                scope.launch {
                    try {
                        // Dispatches on the stage the coroutine sees when it starts; each branch
                        // either sets a local error or advances stage.
                        when (stage) {
                            "enroll2fa" -> { enroll2fa(code); stage = "full" }
                            "pwchange" -> {
                                // A mismatch is caught locally without a server call. Strength
                                // rules are enforced by the server (weak_password, same_password).
                                if (newPass != newPass2) error = "Les deux mots de passe ne sont pas identiques."
                                else { changePassword(newPass); stage = afterPasswordChange() }
                            }
                            "register" -> {
                                // Separators are stripped before validation, e.g. "07 12 34 56 78"
                                // becomes "0712345678", which passes. Those digits become the
                                // username.
                                val digits = regPhone.filter(Char::isDigit)
                                if (!digits.startsWith("0") || digits.length != 10) error = "Téléphone : 10 chiffres commençant par 0."
                                else if (regName.trim().isEmpty()) error = "Indiquez votre nom et prénoms."
                                else {
                                    // Registration does not sign the user in. On success the
                                    // screen returns to login, and the confirmation reuses the
                                    // error slot, so it shows in the error color.
                                    apiPublic("/api/auth/register", JSONObject()
                                        .put("appId", "delivery").put("username", digits).put("fullName", regName.trim())
                                        .put("password", pass))
                                    stage = "login"; error = "Compte créé ($digits). Vous pouvez vous connecter."; pass = ""; totp = ""
                                }
                            }
                            "terms" -> { acceptTerms(terms?.optString("version") ?: ""); stage = afterTerms() }
                            else -> {
                                // The TOTP code is sent only when typed, so the first attempt goes
                                // without it and the server decides whether it is needed.
                                val w = JSONObject().put("username", user).put("password", pass)
                                if (totp.isNotEmpty()) w.put("totp", totp)
                                val r = apiPublic("/api/auth/login", w)
                                // The session is filled from the login response, and the displayed
                                // identifier takes the server's username when one is set.
                                Session.saveLogin(r); user = Session.username ?: user
                                // Terms come first; afterTerms then applies the password and 2FA
                                // gates.
                                stage = if (!Session.termsAccepted) "terms" else afterTerms()
                            }
                        }
                    } catch (e: Exception) {
                        // Le serveur réclame le code 2FA : afficher le champ correspondant
                        if (e is Api.ApiError && e.code == "totp_required") needTotp = true
                        // For totp_required the field above is revealed and the mapped message
                        // explains why.
                        error = errText(e)
                    }
                    finally { busy = false }
                }
            },
        ) {
            // While busy, the label is replaced by a spinner sized to fit inside the button.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
            else Text(when (stage) { "enroll2fa" -> "Activer"; "pwchange" -> "Changer le mot de passe"; "register" -> "Créer mon compte"; "terms" -> "J'accepte"; else -> "Se connecter" })
        }

        // The switch between login and account creation is offered only when the caller allows
        // registration, and only on those two stages.
        if (register && (stage == "login" || stage == "register")) {
            // The error is cleared so a message from one form does not carry over to the other.
            TextButton(onClick = { stage = if (stage == "login") "register" else "login"; error = null }) {
                Text(if (stage == "login") "Créer un compte" else "J'ai déjà un compte")
            }
        }
        // Shown under every stage's form while the session is flagged expired.
        if (Session.expired.value) {
            Spacer(Modifier.height(12.dp))
            Text("Votre session a expiré. Reconnectez-vous.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
