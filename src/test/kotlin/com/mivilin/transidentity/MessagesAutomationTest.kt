/*
 * Tests `Msg`'s group calls directly against the stub, then the automation screen whose switches
 * write `Prefs`, and the notifications from `Alerts`, the `DailySummary` worker, the sync feed
 * check and the shortcut bar. Posted notifications are read from the shadow `NotificationManager`
 * by title prefix. Switches are clicked by the label's vertical position. A fresh text-to-speech
 * shadow is made ready for each voice test. Some tests swap `Session.token` to act as a second
 * agent and must restore it before acting as the first. Intents taken from notifications are
 * relaunched with `ActivityScenario` to check the screen and tab they open.
 */
package com.mivilin.transidentity

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mivilin.registre.core.Session
import com.mivilin.registre.core.errText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

// Msg (groups, chat, unread, new-message notices), the automation screen and its
// notifications (rules, quiet hours, evening summary, shortcut bar), the "goto" and "msg" extras.
@RunWith(AndroidJUnit4::class)
class MessagesAutomationTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Matches on the start of the title, so titles carrying a suffix such as "Grosse opération ·
     * …" are found. Only the first match is returned.
     */
    private fun notif(title: String) = shadowOf(nm).allNotifications
        .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.startsWith(title) == true }
    /** WorkManager starts its workers on the main looper, which a wait does not always run. */
    private fun posted(title: String) = shadowOf(Looper.getMainLooper()).idle().let { notif(title) }
    /**
     * Gives "" when the block succeeds, otherwise the exception's `errText`, so a test can compare
     * the message the user would see.
     */
    private fun err(block: () -> Unit) = try { block(); "" } catch (e: Exception) { e.errText() }

    private fun openAutomation() { press("Plus"); press("Automatisation"); waitText("Réglages par réseau et par type") }

    /** Clicks the switch on the line of [label]. */
    private fun toggle(label: String) {
        // The label is scrolled into view first, so its bounds and those of its switch are
        // measured on the same screen.
        val y = compose.onNodeWithText(label).apply { performScrollTo() }.fetchSemanticsNode().boundsInRoot.center.y
        val all = compose.onAllNodes(isToggleable())
        // Picks the switch whose vertical centre is closest to the label's. For example, with the
        // label at y 400 and switches at 380 and 520, the one at 380 wins. `minBy` throws if no
        // switch is composed.
        val i = all.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        all[i].performClick()
        // Waits for recomposition and the preference write before the caller reads `Prefs`.
        compose.waitForIdle()
    }

    /** A new voice engine, ready as the phone's would be (Robolectric never calls its listener). */
    private fun readyVoice(): ShadowTextToSpeech {
        // After the restart, the last created `TextToSpeech` instance is the new engine.
        Voice.restart()
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply {
            // Clearing the spoken text makes later `assertNull` checks see only this test's
            // speech.
            onInitListener.onInit(TextToSpeech.SUCCESS); clearLastSpokenText()
        }
    }

    /** Signs in as another agent who joins the writable group; gives its token. */
    private fun otherMember(): String {
        signIn(TOTP_USER, TOTP_PASS, TOTP_SECRET)
        Msg.join("OUAGA24")
        // The caller usually signs in again as the first agent, so the returned token is the only
        // way to post as this one.
        return Session.token!!
    }

    @Test fun joinReadSendAndUnreadCount() {
        signIn()
        // A bad code is refused with the server's message and joins nothing.
        assertEquals("Code invalide ou expiré.", err { Msg.join("FAUX99") })
        assertTrue(Msg.groups().isEmpty())
        val g = Msg.join("OUAGA24")
        // The first group joined gets id 1.
        assertEquals(1, g.getInt("id"))
        // `messages(group, afterId)` gives a read-only flag and the messages after `afterId`. With
        // 0 that is the whole history, here only the welcome.
        val (ro, items) = Msg.messages(1, 0)
        assertFalse(ro)
        val welcome = items.single()
        assertTrue(welcome.getString("body").startsWith("Bienvenue") && welcome.optBoolean("staff") && !welcome.optBoolean("mine"))
        // `send` answers with the stored message, whose id is used below for marking read.
        val id = Msg.send(1, "Bonjour à tous").getLong("id")
        // Only the messages after the given id come back.
        val after = Msg.messages(1, welcome.getLong("id")).second.single()
        assertEquals("Bonjour à tous", after.getString("body"))
        assertTrue(after.optBoolean("mine"))
        // Announcement group: readable, refused with the server's explanation.
        val ann = Msg.join("INFOTI").getInt("id")
        // The announcement group is flagged read-only.
        assertTrue(Msg.messages(ann, 0).first)
        assertEquals("Seule l'administration peut écrire dans ce groupe.", err { Msg.send(ann, "Une question") })
        assertEquals(listOf("Agents Ouaga Centre", "Annonces Trans Identity"), Msg.groups().map { it.getString("name") }.sorted())
        // One's own message is not unread; the welcome is, until marked read.
        runBlocking { Msg.refreshUnread() }
        assertEquals(1, Msg.unread.intValue)
        // Marking read up to one's own message also covers the earlier welcome.
        Msg.markRead(1, id)
        runBlocking { Msg.refreshUnread() }
        assertEquals(0, Msg.unread.intValue)
    }

    @Test fun syncNotifiesAnotherMembersMessageOnceAndItsNoticeOpensMessages() {
        // The other agent joins first; the following `signIn` replaces its session with the
        // default account.
        val other = otherMember()
        signIn()
        Msg.join("OUAGA24")
        // Everything up to the last message is marked read, so only the new one will count.
        Msg.markRead(1, Msg.messages(1, 0).second.last().getLong("id"))
        val mine = Session.token
        // Posting as the other agent needs its token for one call; the first agent's token is put
        // back at once.
        Session.token = other; Msg.send(1, "Réunion demain à 9 h"); Session.token = mine
        SyncScheduler.kick(app)
        var n: Notification? = null
        until { n = posted("Agents Ouaga Centre"); n != null }
        // The notice text is the sender's name, " : ", then the body.
        assertEquals("Issouf Ouédraogo : Réunion demain à 9 h", n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(1, Msg.unread.intValue)
        val open = shadowOf(n!!.contentIntent).savedIntent
        // The notice's intent carries `msg = true`, which the relaunch below uses to open
        // Messages.
        assertTrue(open.getBooleanExtra("msg", false))
        // The same message is not announced twice.
        nm.cancelAll()
        Msg.checkFeed(app)
        assertNull(notif("Agents Ouaga Centre"))
        // Signed out: no request, no notice.
        Session.token = other; Msg.send(1, "Encore un message"); Session.clearAuth()
        Msg.checkFeed(app)
        assertNull(notif("Agents Ouaga Centre"))
        signIn()
        ActivityScenario.launch<MainActivity>(open).use {
            waitText("Agents Ouaga Centre")
            // Index 3 is the Messages tab.
            assertEquals(3, NavState.tab)
        }
    }

    @Test fun ruleCardPhraseIsSpokenWithTheAmountInWords() {
        signIn(); launch(); openAutomation()
        val tts = readyVoice()
        press("Orange · Dépôt")
        press("Phrase lue à voix haute")
        // The default phrase keeps `{montant}` as a placeholder.
        waitText("Dépôt reçu par Orange Money. Montant : {montant}.")
        press("Écouter")
        // Playback fills the placeholder with the sample amount in words.
        assertEquals("Dépôt reçu par Orange Money. Montant : cinq mille francs.", tts.lastSpokenText)
        val phrase = "{nom}, {type} {reseau} de {montant}, numéro {numero}, commission {commission}"
        type("Phrase lue à voix haute", phrase)
        press("Écouter")
        // Each placeholder is replaced from the sample operation; the commission uses the app's
        // `money` formatting.
        assertEquals("JEANNE EXEMPLE, dépôt Orange Money de cinq mille francs, numéro 70000000, commission ${money(50.0)}", tts.lastSpokenText)
        // The typed phrase is saved for the deposit rule of the Orange network.
        assertEquals(phrase, Prefs.rule("deposit", "orange").say)
    }

    @Test fun quietHoursSilenceTheVoiceButKeepTheNotification() {
        signIn(); launch(); openAutomation()
        val tts = readyVoice()
        toggle("Lecteur vocal")
        toggle("Grosse opération : alerte spéciale")
        toggle("Heures calmes (sans son ni voix)")
        // Enabling quiet hours shows its default start time.
        waitText("22:00")
        assertTrue(Prefs.voice && Prefs.quietOn)
        // Enabling the big-operation alert sets its threshold to 100 000, below the 150,000 used
        // next.
        assertEquals(100_000L, Prefs.bigAlert)
        val r = record(sms = orangeSms(amount = "150,000"))
        // The current time is in minutes since midnight.
        val m = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        // Now inside the range (which wraps past midnight at 23:59).
        Prefs.quietFrom = m; Prefs.quietTo = (m + 2) % 1440
        // Inside quiet hours the notification is still posted but nothing is spoken.
        Alerts.fire(app, r)
        assertTrue(notif("Grosse opération · ") != null)
        assertNull(tts.lastSpokenText)
        // The range now starts two minutes ahead, so the present is outside it. For example, m =
        // 600 gives 602 to 603.
        Prefs.quietFrom = (m + 2) % 1440; Prefs.quietTo = (m + 3) % 1440
        Alerts.fire(app, r)
        // Outside quiet hours the speech is the big-operation prefix followed by the record's
        // rendered phrase, with the amount in words.
        assertEquals("Attention, grosse opération. " + Prefs.renderTemplate("", r), tts.lastSpokenText)
        assertTrue(tts.lastSpokenText.contains("cent cinquante mille francs"))
    }

    @Test fun dailySummaryFollowsItsSwitchAndHour() {
        signIn()
        // The record is dated now, so it falls in today's summary.
        Store.put(record().put("tx_time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())))
        launch(); openAutomation()
        toggle("Bilan du jour chaque soir")
        // Scrolling to the row below brings the hour choices into view before 18:00 is pressed.
        compose.onNodeWithText("Barre de raccourcis").performScrollTo()
        press("18:00")
        assertTrue(Prefs.dailySummary)
        assertEquals(18, Prefs.summaryHour)
        val wm = WorkManager.getInstance(app)
        // Gives the newest work entry under the unique name, or null if there is none.
        fun work() = wm.getWorkInfosForUniqueWork("daily_summary").get().lastOrNull()
        until { work()?.state == WorkInfo.State.ENQUEUED }
        // First run at the next 18:00.
        val now = System.currentTimeMillis()
        val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // A day apart either way when 18:00 falls between the tap and this check.
        val d = (work()!!.initialDelayMillis - (at.timeInMillis - now)).mod(86_400_000L)
        // Accepts a scheduled delay within one minute of the expected one on either side of the
        // day boundary: 86 340 000 is 86 400 000 minus 60 000. For example, tapping at 18:00:05
        // schedules about 86 395 000 ms; checked at 18:00:06, the expected delay is −6 000, and
        // the difference mod a day is 1 000.
        assertTrue(d < 60_000 || d > 86_340_000)
        // Runs a one-off summary at once instead of waiting for the scheduled time.
        wm.enqueue(OneTimeWorkRequestBuilder<DailySummary>().build())
        var n: Notification? = null
        until { n = posted("Bilan du jour"); n != null }
        val text = n!!.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        // The summary's long text holds the day's total and commission as `money` formats them.
        assertTrue(text, text.contains(money(25000.0)) && text.contains("Commission : ${money(125.0)}"))
        toggle("Bilan du jour chaque soir")
        assertFalse(Prefs.dailySummary)
        // Switching off also removes the posted summary and cancels the scheduled work.
        assertNull(notif("Bilan du jour"))
        until { work()?.state == WorkInfo.State.CANCELLED }
    }

    @Test fun shortcutBarFollowsItsSwitchAndItsButtonsOpenTheirScreens() {
        signIn()
        val s = launch(); openAutomation()
        toggle("Barre de raccourcis")
        assertTrue(Prefs.quickNotif)
        val n = notif("Trans Identity")!!
        // The shortcut bar is an ongoing notification.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // `associate` keeps insertion order, so the key list below also checks the button order.
        val buttons = n.actions.associate { it.title.toString() to shadowOf(it.actionIntent).savedIntent }
        assertEquals(listOf("Dépôt", "Scanner SMS", "Messages"), buttons.keys.toList())
        toggle("Barre de raccourcis")
        assertNull(notif("Trans Identity"))
        // The first scenario is closed before each button's intent is launched in a new one.
        s.close()
        for ((button, title) in listOf("Dépôt" to "Effectuer un dépôt", "Scanner SMS" to "Scanner un message")) {
            ActivityScenario.launch<MainActivity>(buttons[button]).use { waitText(title) }
        }
        // Starting from tab 0 makes the final check show that the Messages intent itself switched
        // to tab 3.
        NavState.tab = 0
        ActivityScenario.launch<MainActivity>(buttons["Messages"]).use {
            waitText("Rejoindre un groupe")
            assertEquals(3, NavState.tab)
        }
    }
}
