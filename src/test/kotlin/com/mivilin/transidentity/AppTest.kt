package com.mivilin.transidentity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Auth
import com.mivilin.registre.core.Session
import com.mivilin.transidentity.stub.BackendStub
import com.mivilin.transidentity.stub.Totp
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Base of the app's tests: TransApp has started as Android starts it; each test gets a fresh
 * back-end stand-in on 127.0.0.1 with Api.baseUrl pointed at it, and the objects that outlive a
 * test (they are static in the JVM) are put back to a fresh state.
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: BackendStub
    val app: TransApp get() = ApplicationProvider.getApplicationContext()

    @Before fun freshState() {
        stub = BackendStub.start()
        Api.baseUrl = stub.baseUrl
        // Prefs opens its file only once per JVM: point it at this test's application.
        Prefs::class.java.getDeclaredField("sp").apply { isAccessible = true }
            .set(Prefs, app.getSharedPreferences("trans_prefs", Context.MODE_PRIVATE))
        Session.expired.value = false
        NavState.tab = 0
        Msg.unread.intValue = 0
        ManualDraft.clear()
        OpsFilter.query = ""; OpsFilter.kind = "all"; OpsFilter.network = "all"
        StatsFilter.period = Period.TODAY
        // WorkManager and the FileProvider keep what the JVM's first test gave them: start them afresh.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // WorkManager's CONNECTED constraint wants a validated network, which Robolectric's default one is not.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    @After fun stopBackend() {
        opened.forEach { it.close() }
        WorkManager.getInstance(app).cancelAllWork()
        stub.stop()
        // Robolectric drops what is left on the main looper after a test, and a dropped task of
        // Compose's main dispatcher would leave it waiting for good: run them now.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    /** Signs in as the login screen does, and records the owner as Root does. */
    fun signIn(user: String = SIMPLE, pass: String = SIMPLE_PASS, totpSecret: String? = null) {
        Auth.login(user, pass, totpSecret?.let { Totp.code(it, System.currentTimeMillis()) })
        Session.putStr("owner", Session.username)
    }

    fun launch(extras: Map<String, Any> = emptyMap()): ActivityScenario<MainActivity> {
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { (k, v) -> if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v.toString()) }
        return ActivityScenario.launch<MainActivity>(i).also { opened += it; compose.waitForIdle() }
    }

    /** Waits (running the main looper) until [text] shows; says what shows instead when it does not. */
    fun waitText(text: String, substring: Boolean = false) = try {
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) { throw AssertionError("« $text » absent; à l'écran : ${texts()}") }

    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Waits for [cond], running the main looper (WorkManager starts its workers there) and sending
     * the state changes made off the composition (the snapshot observer of the JVM's first test
     * no longer runs).
     */
    fun until(cond: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); cond()
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, text: String) { compose.onNodeWithText(label).performTextReplacement(text) }

    /**
     * Clicks the (first) node showing [label], scrolled into view when it sits in a scrolling list.
     * An enabled clickable node gets its click action rather than a touch at its place, which a card
     * loaded meanwhile (the update card, say) could have moved.
     */
    fun press(label: String, index: Int = 0) {
        val n = compose.onAllNodesWithText(label)[index]
        try { n.performScrollTo() } catch (_: AssertionError) {}
        val c = n.fetchSemanticsNode().config
        if (SemanticsActions.OnClick in c && SemanticsProperties.Disabled !in c) n.performSemanticsAction(SemanticsActions.OnClick)
        else n.performClick()
    }

    /** A record as Records.ingest makes it, from an Orange Money SMS the parser reads. */
    fun orangeSms(txId: String = "CI240315.1422.12345", amount: String = "25,000", phone: String = "70123456", name: String = "KABORE ALI") =
        "Transfert de $amount FCFA au $phone, $name, ID: $txId. Frais: 0. Quotepart: 125. Solde: 150,000 FCFA"

    fun record(state: String = "detected", sms: String = orangeSms()): JSONObject {
        val r = Records.ingest(app, sms, "OrangeMoney", "auto")!!
        if (state != "detected") { r.put("state", state); Store.put(r); Bus.bump() }
        return r
    }

    companion object {
        const val SIMPLE = "agent.simple"; const val SIMPLE_PASS = "Simple2024agent"
        const val NEW = "agent.nouveau"; const val NEW_PASS = "Provisoire2024"
        const val TOTP_USER = "agent.ouedraogo"; const val TOTP_PASS = "Ouaga2024secure"; const val TOTP_SECRET = "JBSWY3DPEHPK3PXP"
    }
}
