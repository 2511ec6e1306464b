/*
 * Robolectric UI tests for the Opérations, Stats, Messages and Plus tabs, driven through Compose
 * semantics and the backend stub that AppTest supplies. Each test signs in and writes any records
 * it needs through op, which stores them with Store.put, before it launches the activity. Shares
 * and exports are checked by taking the chooser intent the app starts and reading the intent
 * wrapped inside it. Chat messages are checked both on the stub and on screen. The Plus test also
 * reads the window's FLAG_SECURE and calls the text-to-speech shadow by hand.
 */
package com.mivilin.transidentity

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

// The Opérations, Stats, Messages and Plus tabs of HomeScreen.
@RunWith(AndroidJUnit4::class)
class TabsTest : AppTest() {
    /**
     * Matching on isSelectable as well as the label picks the tab item, so a plain text with the
     * same words cannot be clicked instead.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * onNode fails when several nodes match, so this expects exactly one editable field on screen;
     * the chat test also uses it to type the message body.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)
    private fun back() = compose.onNodeWithContentDescription("Retour").performClick()

    /** A record as the manual entry makes it, dated [daysAgo] days back. */
    private fun op(net: String, kind: String, amount: Double, phone: String, name: String, daysAgo: Int = 0, comm: Double? = null): JSONObject =
        Records.manual(net, kind, amount, "TX$name".take(6), phone, name)
            .put("created", System.currentTimeMillis() - daysAgo * 86_400_000L).putOpt("commission", comm).also { Store.put(it) }

    /** The intent wrapped in the next chooser started. */
    private fun chosen(): Intent {
        // Each read of nextStartedActivity removes that intent from Robolectric's queue, so
        // activities started before the chooser are dropped until one with ACTION_CHOOSER turns
        // up.
        var i: Intent? = null
        until { i = shadowOf(app).nextStartedActivity; i?.action == Intent.ACTION_CHOOSER }
        // The chooser carries the share or send intent itself in EXTRA_INTENT.
        return i!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * Waits for the count line first, then checks each name as a whole text node, printing every
     * screen text when one is missing.
     */
    private fun shows(n: Int, vararg names: String) {
        waitText("$n opération(s)")
        names.forEach { assertTrue("$it absent : ${texts()}", it in texts()) }
    }

    @Test fun operationsAreFoundByNumberAmountAndNameAndFiltered() {
        signIn()
        op("orange", "deposit", 12_500.0, "70112233", "KABORÉ Ali")
        op("moov", "withdrawal", 8_000.0, "76554433", "OUEDRAOGO Issa")
        op("telecel", "deposit", 30_000.0, "78998877", "SAWADOGO Awa")
        launch()
        tab("Opérations")
        shows(3)
        // The phone search ignores the typed spaces, "12 500" finds the 12_500.0 amount, and
        // lowercase "kabore" finds KABORÉ without the accent.
        search("76 55 44 33"); shows(1, "OUEDRAOGO Issa")
        search("12 500"); shows(1, "KABORÉ Ali")
        search("kabore"); shows(1, "KABORÉ Ali")
        search("")
        // The filters stack. Retraits shows the one withdrawal and Dépôts shows two. Moov Money
        // with Dépôts shows none, since the Moov record is a withdrawal. Tout then drops the kind
        // filter while Moov stays selected.
        press("Retraits"); shows(1, "OUEDRAOGO Issa")
        press("Dépôts"); shows(2)
        press("Moov Money"); shows(0, "Aucune opération ne correspond.")
        press("Tout"); shows(1, "OUEDRAOGO Issa")
        press("Tous réseaux"); shows(3)
        press("Telecel Money"); shows(1, "SAWADOGO Awa")
        // Tapping the row opens that operation's detail screen.
        press("SAWADOGO Awa")
        waitText("Détail de l'opération")
    }

    @Test fun statsOfThePeriodAreShownSharedAndExported() {
        signIn()
        op("orange", "deposit", 10_000.0, "70000001", "ALI", comm = 100.0)
        op("moov", "deposit", 5_000.0, "70000002", "ISSA", daysAgo = 2, comm = 50.0)
        op("telecel", "withdrawal", 7_000.0, "70000003", "AWA")
        // At ten days back, this 99 000 deposit falls outside the 7-day period, so every figure
        // below counts only the other three records.
        op("orange", "deposit", 99_000.0, "70000004", "VIEUX", daysAgo = 10, comm = 900.0)
        launch()
        tab("Stats")
        waitText("Statistiques")
        press("7 jours")
        waitText("2 opération(s)")
        // Deposits are 10 000 + 5 000 = 15 000 and withdrawals 7 000. Commissions are 100 + 50 =
        // 150, since the withdrawal has none.
        listOf("15 000 F", "7 000 F", "150 F", "1 op. · 10 000 F", "1 op. · 5 000 F", "1 op. · 7 000 F")
            .forEach { assertTrue("$it absent : ${texts()}", it in texts()) }

        press("Partager la clôture (7 jours)")
        val text = chosen().getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertTrue(text[0], text[0].startsWith("Clôture — 7 jours ("))
        // Total échangé is 15 000 + 7 000 = 22 000. The first line carries the period's dates, so
        // only its prefix is checked.
        assertEquals(listOf("Agent : Mariam Kaboré", "Dépôts : 2 opération(s) — 15 000 F", "Retraits : 1 opération(s) — 7 000 F",
            "Total échangé : 22 000 F", "Commissions estimées : 150 F", "Opérations non identifiées : 3"), text.drop(1))

        press("Exporter les opérations (CSV)")
        val send = chosen()
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.mivilin.transidentity.files", uri.authority)
        // The UTF-8 byte-order mark is stripped before splitting, so the header line compares
        // equal.
        val csv = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            .toString(Charsets.UTF_8).removePrefix("\uFEFF").trim().lines()
        assertEquals("Date;Heure;Réseau;Type;Montant;Commission;Téléphone;Titulaire SIM;Client;N° transaction;État;Détail billets", csv[0])
        // One header line plus three rows shows the export keeps to the 7-day period as well.
        assertEquals(4, csv.size)
        // The two-day-old ISSA record is expected first; ALI and AWA were both created now, so
        // their order is left open and any() is used. A missing commission leaves its column
        // empty, as in the Telecel row.
        assertTrue(csv[1], csv[1].contains(";Moov Money;Dépôt;5000;50;70000002;\"ISSA\";\"\";TXISSA;À enregistrer;\"\""))
        assertTrue(csv.drop(2).any { it.contains(";Telecel Money;Retrait;7000;;70000003;\"AWA\";") })
        assertTrue(csv.drop(2).any { it.contains(";Orange Money;Dépôt;10000;100;70000001;\"ALI\";") })
    }

    @Test fun groupsAreJoinedByCodeAndChattedIn() {
        signIn()
        launch()
        tab("Messages")
        waitText("Aucun groupe", substring = true)
        press("Rejoindre un groupe")
        type("Code du groupe", "OUAGA24")
        press("Rejoindre")
        waitText("Agents Ouaga Centre")
        press("Agents Ouaga Centre")
        waitText("Bienvenue dans le groupe des agents", substring = true)
        assertTrue("Administration" in texts())
        // The input shows only once the thread has loaded, so typing waits until an editable node
        // exists.
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        search("Bonjour, une question sur les dépôts")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        // Confirms the message reached the stub in group 1, not only the local screen.
        until { stub.messages(1).any { it.optString("body") == "Bonjour, une question sur les dépôts" } }
        waitText("Bonjour, une question sur les dépôts")

        // The announcements group: the lock line, and no input once the thread has loaded.
        back()
        press("Rejoindre un groupe")
        type("Code du groupe", "INFOTI")
        press("Rejoindre")
        waitText("Annonces Trans Identity")
        press("Annonces Trans Identity")
        waitText("Annonces : seule l'administration peut écrire ici.")
        // Checking ten times over about a second means an input that appeared late, after the
        // thread loads, would still fail the test.
        repeat(10) {
            Thread.sleep(100); compose.waitForIdle()
            assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
        }
        waitText("Aucun message pour l'instant.")
    }

    @Test fun plusSettingsAreSavedAndLinksOpenTheirScreens() {
        // These are set before launch, so the activity starts with screenshots blocked, which
        // secure() confirms through FLAG_SECURE.
        Prefs.smsReader = true; Prefs.allowScreenshots = false
        signIn()
        val sc = launch()
        fun secure(): Boolean { var s = false; sc.onActivity { s = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }; return s }
        assertTrue(secure())
        tab("Plus")
        press("Lecture des SMS")
        // Cancelling the confirmation leaves the setting on.
        press("Annuler")
        assertTrue(Prefs.smsReader)
        press("Lecture des SMS")
        waitText("Couper la lecture des SMS ?")
        press("Couper")
        until { !Prefs.smsReader }

        // No fingerprint and no device lock: nothing to confirm, screenshots are allowed at once.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        press("Captures d'écran")
        waitText("Autoriser les captures d'écran ?")
        press("Autoriser")
        until { Prefs.allowScreenshots }
        assertFalse(secure())
        // Turning screenshots off again asks for no confirmation and brings FLAG_SECURE back.
        press("Captures d'écran")
        until { !Prefs.allowScreenshots }
        assertTrue(secure())

        // The engine never reports ready under Robolectric: the sentence waits in Voice's queue.
        val tts = Voice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Voice) as TextToSpeech
        press("Tester la voix")
        // tts is a private field of Voice, read by reflection above. Calling its onInit listener
        // by hand after the press plays the queued sentence, which the shadow keeps as
        // lastSpokenText.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Dépôt reçu par Orange Money. Montant : 5000 francs.", shadowOf(tts).lastSpokenText)

        for ((link, shown) in listOf("Automatisation" to "Notifier les dépôts", "Sauvegarde" to "Sauvegarde et restauration",
            "Dépôt" to "Effectuer un dépôt", "Mes clients" to "Clients")) {
            press(link)
            waitText(shown)
            back()
            // Waiting for the Plus tab's own button makes sure the back press has landed before
            // the next link is pressed.
            waitText("Tester la voix")
        }
    }
}
