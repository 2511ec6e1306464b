package com.mivilin.transidentity

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.registre.core.Api
import com.mivilin.transidentity.stub.BackendStub
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: the back-end stand-in on a free loopback port, then the app as Android starts it
 * (TransApp, then MainActivity from its launcher intent), with Api.baseUrl pointed at the
 * stand-in; prints the texts on the screen. `mvn -q test -Dtest=StartApp`
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val stub = BackendStub.start()
        try {
            Api.baseUrl = stub.baseUrl
            val ctx = ApplicationProvider.getApplicationContext<TransApp>()
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityScenario.launch<MainActivity>(launch).use {
                compose.waitForIdle()
                val texts = screenTexts()
                println("Trans Identity — back end ${stub.baseUrl}\n" + texts.joinToString("\n") { "  $it" })
                assertTrue(texts.containsAll(listOf("Trans Identity", "Connexion", "Se connecter")))
            }
        } finally { stub.stop() }
    }

    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
