package com.mivilin.transidentity

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: the back-end stand-in on a free loopback port, then the app as Android starts it
 * (TransApp, then MainActivity from its launcher intent), with Api.baseUrl pointed at the
 * stand-in; prints the texts on the screen. `mvn -q test -Dtest=StartApp`
 */
@RunWith(AndroidJUnit4::class)
class StartApp : AppTest() {
    @Test fun start() {
        launch()
        println("Trans Identity — back end ${stub.baseUrl}\n" + texts().joinToString("\n") { "  $it" })
        assertTrue(texts().containsAll(listOf("Trans Identity", "Connexion", "Se connecter")))
    }
}
