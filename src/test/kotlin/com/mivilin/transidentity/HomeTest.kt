/*
 * Drives the home screens through Compose test rules under Robolectric. Most tests sign in and
 * seed records or group membership before `launch`, then check on-screen text, `NavState`, the
 * local `Store` and what the stub server received. The dashboard is a lazy list, so its rows are
 * reached with `see`, which scrolls before it waits. The update test switches the shadow package
 * manager's install permission between two presses. The lock test moves the activity scenario
 * through lifecycle states while advancing the main looper's clock.
 */
package com.mivilin.transidentity

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// HomeScreen's tabs and badge, DashboardTab's lists, sync, update and balances cards; Root's lock.
@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    /**
     * Checks once, without waiting, for a node whose text equals `text` exactly, so it suits
     * asserting that something is absent after an earlier wait has let the screen settle.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text] in the Accueil list, scrolling it there (a lazy list composes only what shows). */
    private fun see(text: String) {
        // `runCatching` swallows each failed scroll, whether the row is not yet in the list or
        // `onNode` finds no single scrollable node, so `until` keeps retrying. On timeout the
        // fallback `waitText` either finds the text outside the list or fails with its own
        // message.
        try { until { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess } }
        catch (_: ComposeTimeoutException) { waitText(text) }
    }

    @Test fun fiveTabsSwitchAndMessagesCarriesTheUnreadBadge() {
        signIn()
        // Joining before launch gives one unread message (the group's welcome), which is the "1"
        // the badge check below looks for.
        Msg.join("OUAGA24")
        launch()
        waitText("Vos opérations Mobile Money")
        until { Msg.unread.intValue == 1 }
        // The badge sits on the Messages item.
        until { compose.onAllNodes(hasClickAction() and hasAnyDescendant(hasText("Messages")) and hasAnyDescendant(hasText("1")),
            useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The pairs follow tab indices 1 to 4 and then wrap to 0, so `(i + 1) % 5` gives the
        // expected index. For example, Messages at i = 2 expects 3, and Accueil at i = 4 expects 5
        // % 5 = 0.
        listOf("Opérations" to "Tous réseaux", "Stats" to "Vos dépôts, retraits et commissions",
            "Messages" to "Annonces et discussions avec l'administration", "Plus" to "Réglages",
            "Accueil" to "Vos opérations Mobile Money").forEachIndexed { i, (tab, text) ->
            press(tab)
            waitText(text)
            assertEquals((i + 1) % 5, NavState.tab)
        }
    }

    @Test fun detectedRecordOpensItsRegistrationAndIgnoreSkipsIt() {
        signIn()
        val r = record()
        val scenario = launch()
        // The count of records still to register must be 1 before the row is opened.
        see("À enregistrer (1)")
        press("KABORE ALI")
        waitText("Identifier le client")
        // The registration screen shows the chosen record's transaction id.
        waitText(r.getString("tx_id"))
        // System back returns to the dashboard, where the record still waits with its Ignorer
        // action.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Ignorer")
        press("Ignorer")
        see("À enregistrer (0)")
        // The skip is written locally at once.
        assertEquals("skipped", Store.get(r.getString("id"))!!.getString("state"))
        // The server learns of the skip asynchronously, so this polls the stub instead of
        // asserting once.
        until { stub.skips().any { it.optString("tx_id") == r.getString("tx_id") } }
    }

    @Test fun synchroniserSendsPendingRecordsAndTellsWhenTheServerIsOff() {
        signIn()
        launch()
        // The record is created after launch, so it is already on screen when Synchroniser is
        // pressed.
        val r = record("pending")
        press("Synchroniser")
        waitText("Synchronisation terminée.")
        see("Synchronisé")
        assertEquals("synced", Store.get(r.getString("id"))!!.getString("state"))
        assertTrue(stub.operations(SIMPLE).any { it.optString("tx_id") == r.getString("tx_id") })
        // Offline: the record stays pending and the message says a retry will follow.
        stub.stop()
        // A different transaction id makes this a second record, not a duplicate of the first.
        val r2 = record("pending", orangeSms(txId = "CI240316.0900.777")).also { Bus.bump() }
        press("Synchroniser")
        waitText("Serveur injoignable : nouvel essai automatique plus tard.")
        assertEquals("pending", Store.get(r2.getString("id"))!!.getString("state"))
        // The dashboard counts the record that failed to send as pending.
        see("1 en attente")
    }

    @Test fun updateCardDownloadsThePublishedVersionAndBalancesShowTheLatestPerNetwork() {
        signIn()
        // Both SMS are Orange. Every "150,000" in the earlier one becomes "90,000", so the two
        // records carry different balances on different days.
        record(sms = orangeSms(txId = "CI240314.0900.1").replace("150,000", "90,000"))
        record(sms = orangeSms(txId = "CI240315.1422.2"))
        Records.ingest(app, "Depot d'argent reussi pour 70123456 SAWADOGO ISSA\nMontant: 10 000 FCFA\nTID: MP240315ABCD\n" +
            "Date: 15/03/2024 15:00:00\nSolde: 75 000 FCFA", "MoovMoney", "auto")!!
        launch()
        // Only the newest balance per network shows: 75 000 for Moov and 150 000 from the later
        // Orange SMS. The older Orange value must not appear.
        see("75 000 F"); see("150 000 F")
        assertTrue(!shows("90 000 F"))
        waitText("Mise à jour disponible : version 1.1.0")
        // Without the install permission the settings screen opens first.
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(false)
        press("Télécharger et installer")
        waitText("Autorisez d'abord", substring = true)
        // `nextStartedActivity` consumes the intent, so the next poll only sees activities started
        // after this one.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        press("Télécharger et installer")
        var started: Intent? = null
        // The download runs in the background, so this polls until the install intent is started.
        until { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        // The downloaded file in the cache must match byte for byte what the stub publishes under
        // "trans".
        assertTrue(stub.updateFile("trans")!!.contentEquals(File(app.cacheDir, "update.apk").readBytes()))
    }

    @Test fun lockedAppAsksForTheDeviceCredentialAndOpensOnSuccess() {
        signIn()
        // A secure keyguard is what makes the app ask for the device credential on launch.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val scenario = launch()
        waitText("Trans Identity est verrouillée")
        scenario.onActivity { a ->
            val first = shadowOf(a).nextStartedActivityForResult
            // The credential request is started at launch, before any button is pressed.
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", first.intent.action)
        }
        press("Déverrouiller")
        scenario.onActivity { a ->
            val again = shadowOf(a).nextStartedActivityForResult
            // Only the second request, started by the button, is answered with `RESULT_OK`.
            shadowOf(a).receiveResult(again.intent, Activity.RESULT_OK, null)
        }
        waitText("Vos opérations Mobile Money")
        assertTrue(!shows("Trans Identity est verrouillée"))
        // More than a minute in the background locks it again (MainActivity.onStart).
        scenario.moveToState(Lifecycle.State.CREATED)
        // Stopping the activity and advancing the main looper 61 seconds puts it past the
        // one-minute background limit before it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("Trans Identity est verrouillée")
    }
}
