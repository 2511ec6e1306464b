/*
 * Runs the sign-in library through its example activity under Robolectric, against the back end
 * served by stub. The tests cover registration, terms, the password change and two-factor steps,
 * the device lock, the update banner, photo capture, logout, the IMEI and piece views, error texts
 * and login refusals. Tests drive the screen through label-based helpers such as press, type,
 * waitText and until, and they read account stages from stub. Every activity built by example is
 * recorded, so the After hook can tear it down.
 */
package com.mivilin.registre.core

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.registre.example.CoreExampleActivity
import com.mivilin.transidentity.AppTest
import com.mivilin.transidentity.stub.Totp
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The library through its example (CoreExampleActivity) against the back-end stand-in.
@RunWith(AndroidJUnit4::class)
class CoreTest : AppTest() {
    /**
     * The authority of the library's FileProvider. The install intent and the camera output URIs
     * are compared against it.
     */
    private val files get() = "${app.packageName}.core.files"

    // A composition left alive would keep later tests from idling.
    @After fun destroyExamples() =
        made.forEach { c -> if (!c.get().isDestroyed) { runCatching { c.pause() }; runCatching { c.stop() }; c.destroy() } }
    /**
     * Filled by example. destroyExamples pauses and stops each live activity, ignoring failures
     * from activities that are not in those states, before destroying it.
     */
    private val made = mutableListOf<ActivityController<CoreExampleActivity>>()

    /**
     * Signing in happens before setup, so the first composition already sees the session.
     */
    private fun example(signedIn: Boolean = false) = Robolectric.buildActivity(CoreExampleActivity::class.java)
        .also { if (signedIn) Auth.login(SIMPLE, SIMPLE_PASS, null) }.setup().also { made += it }
    /**
     * Returns the thrown exception so a test can check its text or type.
     */
    private fun failure(block: () -> Any?) = assertThrows(Exception::class.java) { block() }
    /**
     * Formats an ApiError as status and code, for example "401 invalid_credentials". Any other
     * exception fails the cast.
     */
    private fun code(block: () -> Any?) = (failure(block) as Api.ApiError).let { "${it.status} ${it.code}" }

    @Test fun exampleRegistersThenSignsInThroughTermsAndTwoFactor() {
        example()
        press("Créer un compte")
        // This ten-digit number starts with 7, so the form refuses it with the message awaited
        // below.
        type("Nom et prénoms", "Salif Traoré"); type("Téléphone (10 chiffres)", "71 23 45 67 8")
        type("Mot de passe (10 caractères min.)", "Depart2025pass")
        press("Créer mon compte")
        waitText("Téléphone : 10 chiffres commençant par 0.")
        type("Téléphone (10 chiffres)", "07 12 34 56 78")
        press("Créer mon compte")
        // The confirmation shows the number with its spaces removed.
        waitText("Compte créé (0712345678). Vous pouvez vous connecter.")
        type("Identifiant", "0712345678"); type("Mot de passe", "Depart2025pass"); press("Se connecter")
        waitText("J'ai lu et j'accepte ces conditions.")
        until { texts().any { it.startsWith("En utilisant Trans Identity") } }
        // onNode needs exactly one toggleable node, which here is the acceptance box.
        compose.onNode(isToggleable()).performClick(); press("J'accepte")
        // No provisional password to change: the terms lead straight to the two-factor key.
        val secret = shownSecret()
        compose.onNodeWithText("Changer le mot de passe").assertDoesNotExist()
        type("Code à 6 chiffres", Totp.code(secret)); press("Activer")
        waitText("Connecté : Salif Traoré")
        // A valid code for the shown key finishes enrolment, so the account reaches stage full.
        assertEquals("full", stub.account("0712345678")!!.getString("stage"))
    }

    /** The key is shown in groups of four for the authenticator app. */
    private fun shownSecret(): String {
        var secret = ""
        // The regex matches a first group of four base32 characters (A–Z, 2–7) followed by
        // space-separated groups of one to four, such as "ABCD EFGH IJ". until reruns the lambda
        // until it returns true.
        until { secret = texts().firstOrNull { Regex("^[A-Z2-7]{4}( [A-Z2-7]{1,4})+$").matches(it) } ?: ""; secret.isNotEmpty() }
        return secret
    }

    @Test fun provisionalPasswordIsChangedBetweenTermsAndTwoFactor() {
        example()
        // NEW has a provisional password, so after the terms the change step comes before the key.
        type("Identifiant", NEW); type("Mot de passe", NEW_PASS); press("Se connecter")
        waitText("J'ai lu et j'accepte ces conditions.")
        compose.onNode(isToggleable()).performClick(); press("J'accepte")
        waitText("Changer le mot de passe")
        // A mismatched confirmation is typed first, to check the refusal message.
        type("Nouveau mot de passe (10 caractères min.)", "Suivant2025pass"); type("Confirmer", "Autre2025pass")
        press("Changer le mot de passe")
        waitText("Les deux mots de passe ne sont pas identiques.")
        type("Confirmer", "Suivant2025pass"); press("Changer le mot de passe")
        shownSecret()
        assertEquals("enroll2fa", stub.account(NEW)!!.getString("stage"))
    }

    @Test fun lockedUntilTheDeviceCredentialIsConfirmedAndAgainAfterAMinuteAway() {
        // A secure device makes the example ask for the device credential before it shows
        // anything.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val c = example()
        val a = shadowOf(c.get())
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        assertTrue(c.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        waitText("Registre est verrouillée")
        // A cancelled credential prompt leaves the lock screen in place.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        compose.onNodeWithText("Registre est verrouillée").assertExists()
        press("Déverrouiller")
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitText("Se connecter")
        // Thirty seconds away is under the minute, so returning does not lock again.
        c.pause().stop(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); c.restart().resume()
        compose.waitForIdle()
        compose.onNodeWithText("Se connecter").assertExists()
        // Sixty-one seconds away is over the minute, so the lock comes back on return.
        c.pause().stop(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); c.restart().resume()
        // Compose's global snapshot manager stays bound to the JVM's first test: apply the write made on return.
        Snapshot.sendApplyNotifications()
        waitText("Registre est verrouillée")
    }

    @Test fun updateBannerDownloadsThePublishedFileAndStartsItsInstall() {
        example(signedIn = true)
        waitText("Mise à jour disponible : version 1.1.0")
        press("Télécharger et installer")
        // The download runs in a coroutine, so the test waits until an activity start has been
        // recorded.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        assertEquals(files, i.data!!.authority)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file named by the URI's last segment must map back to the same provider URI and hold
        // the published bytes.
        val apk = File(app.cacheDir, i.data!!.lastPathSegment!!)
        assertEquals(i.data, FileProvider.getUriForFile(app, files, apk))
        assertArrayEquals(stub.updateFile("trans"), apk.readBytes())
        // Only a newer published code is offered; none published gives null.
        assertNull(Updater.check(10))
        // Under an app id with nothing published, even version code 0 gets null.
        Api.appId = "autre"
        assertNull(Updater.check(0))
    }

    @Test fun photoCaptureHandsOnImportedAndPhotographedBytes() {
        val c = example(signedIn = true)
        val a = shadowOf(c.get())
        // Robolectric cannot close a provider's file descriptor on this JVM: the streams are handed to the resolver.
        val resolver = shadowOf(app.contentResolver)
        // A picked content URI, for which the resolver returns 1234 bytes.
        val picked = Uri.parse("content://$files/cache/choisie.jpg")
        resolver.registerInputStream(picked, ByteArrayInputStream(ByteArray(1234) { it.toByte() }))
        press("Importer")
        // Import starts a GET_CONTENT picker, and the test answers it with the registered URI.
        val pick = a.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        a.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitText("Photo reçue : 1234 octets")
        // The camera writes into a cache file handed out through the FileProvider, deleted once read.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        press("Reprendre")
        val cam = a.nextStartedActivityForResult
        val out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(files, out.authority)
        // The test writes 777 bytes into the file that the output URI names, as a camera app
        // would.
        val shot = File(app.cacheDir, out.lastPathSegment!!).apply { writeBytes(ByteArray(777)) }
        assertEquals(out, FileProvider.getUriForFile(app, files, shot))
        resolver.registerInputStreamSupplier(out) { shot.inputStream() }
        a.receiveResult(cam.intent, Activity.RESULT_OK, null)
        waitText("Photo reçue : 777 octets")
        // Capture files start with cap_, and none of them is left in the cache.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("cap_") })
        // The activity is recreated while the camera app is open: the shot still arrives.
        press("Reprendre")
        val again = a.nextStartedActivityForResult
        val out2 = again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val shot2 = File(app.cacheDir, out2.lastPathSegment!!).apply { writeBytes(ByteArray(555)) }
        resolver.registerInputStreamSupplier(out2) { shot2.inputStream() }
        // After recreation, the result is dispatched to the new activity's registry with the same
        // request code. This checks that the pending capture survives.
        c.recreate()
        c.get().activityResultRegistry.dispatchResult(again.requestCode, Activity.RESULT_OK, null)
        waitText("Photo reçue : 555 octets")
        // The second shot's file is deleted once read, like the first.
        assertFalse(shot2.exists())
    }

    @Test fun logoutCardEndsTheSessionThenTheCodeIsAskedAtSignIn() {
        example(signedIn = true)
        press("Se déconnecter"); press("Oui")
        // After logout the expired-session message shows and no token is left.
        waitText("Votre session a expiré. Reconnectez-vous.")
        assertNull(Session.token)
        // TOTP_USER has two-factor enabled, so the first attempt asks for the code.
        type("Identifiant", TOTP_USER); type("Mot de passe", TOTP_PASS); press("Se connecter")
        waitText("Code authenticator (6 chiffres)")
        type("Code authenticator (6 chiffres)", Totp.code(TOTP_SECRET)); press("Se connecter")
        waitText("Connecté : Issouf Ouédraogo")
    }

    @Test fun exampleViewsCheckTheImeiAndSwitchThePiece() {
        example(signedIn = true)
        waitText("Connecté : Mariam Kaboré")
        // 490154203237518 passes the Luhn check, and changing the last digit to 7 makes it fail.
        type("IMEI (15 chiffres)", "490154203237518"); waitText("IMEI valide")
        type("IMEI (15 chiffres)", "490154203237517"); waitText("IMEI invalide")
        press("Passeport")
        // Choosing Passeport moves the selection from the first selectable item to the second.
        compose.onAllNodes(isSelectable())[1].assertIsSelected()
        compose.onAllNodes(isSelectable())[0].assertIsNotSelected()
        assertFalse(isLuhn("4901542032375180"))
    }

    @Test fun errTextNamesEachKindOfError() {
        Auth.login(SIMPLE, SIMPLE_PASS, null)
        // A known server code gives its French text, an unmapped HTTP failure gives "Erreur :
        // http_404", a plain exception gives its message, and one without a message gives "Erreur
        // inconnue".
        assertEquals("Introuvable.", errText(failure { Api.get("/updates/latest?app=rien") }))
        assertEquals("client_uuid manquant.", errText(failure { Api.post("/trans", JSONObject()) }))
        assertEquals("Erreur : http_404", errText(failure { Api.getBytes("/updates/rien/apk") }))
        assertEquals("panne", errText(IllegalStateException("panne")))
        assertEquals("Erreur inconnue", errText(RuntimeException()))
        // Offline: the account panel shows it, the update banner stays hidden.
        Api.baseUrl = "http://127.0.0.1:1"
        example()
        waitText("Pas de connexion au serveur. Réessayez quand le réseau revient.")
        assertTrue(texts().none { it.startsWith("Mise à jour") })
    }

    @Test fun loginRefusalsLeaveTheSessionOtherRefusalsExpireIt() {
        // Picks a code of one digit repeated six times that the secret rejects, so the
        // invalid_totp case cannot pass by chance.
        val bad = (0..9).map { "$it".repeat(6) }.first { !Totp.verify(TOTP_SECRET, it) }
        assertEquals("401 invalid_credentials", code { Auth.login(SIMPLE, "mauvais", null) })
        // A blank code counts as no code, so the server still asks for one.
        assertEquals("401 totp_required", code { Auth.login(TOTP_USER, TOTP_PASS, " ") })
        assertEquals("401 invalid_totp", code { Auth.login(TOTP_USER, TOTP_PASS, bad) })
        // Refused logins neither set a token nor mark the session expired.
        assertFalse(Session.expired.value); assertNull(Session.token)
        // apiPublic sends no token: the logout is refused, which expires the session, and the token stays valid.
        Auth.login(SIMPLE, SIMPLE_PASS, null)
        assertEquals("401 unauthorized", code { runBlocking { apiPublic("/api/auth/logout", JSONObject()) } })
        assertTrue(Session.expired.value)
        // The token still works after the expired flag has been set.
        assertEquals(SIMPLE, Auth.me().getString("username"))
        // A successful login clears the flag and keeps the name trimmed and lowercased.
        assertEquals("full", Auth.login("  Agent.Ouedraogo ", TOTP_PASS, Totp.code(TOTP_SECRET)))
        assertFalse(Session.expired.value); assertEquals(TOTP_USER, Session.username)
    }
}
