/*
 * Exercises sign-in through the UI against the stub server. The flows covered are a provisional
 * account passing terms, a forced password change and two-factor enrolment; a two-factor account;
 * wrong passwords and mismatched new passwords; a second account held back while the previous
 * owner has unsent records; and logout. Assertions compare `Session` fields with the stub's stored
 * account, so the client and server stage are checked together.
 */
package com.mivilin.transidentity

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.registre.core.Session
import com.mivilin.transidentity.stub.Totp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// Root → TransLogin → TransApi/Auth/Session, the owner guard, logout.
@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    private fun login(user: String, pass: String) { type("Identifiant", user); type("Mot de passe", pass); press("Se connecter") }

    @Test fun firstSignInGoesThroughTermsPasswordAndTwoFactorToHome() {
        launch()
        login(NEW, NEW_PASS)
        waitText("J'ai lu et j'accepte ces conditions.")
        // The terms screen has a single toggleable node, its acceptance checkbox. `onNode` fails
        // if there is more than one.
        compose.onNode(isToggleable()).performClick()
        press("J'accepte")
        waitText("Changer le mot de passe")
        type("Nouveau mot de passe (10+ caractères, lettres et chiffres)", "Nouveau2025pass")
        type("Confirmer le mot de passe", "Nouveau2025pass")
        press("Changer le mot de passe")
        waitText("Code à 6 chiffres affiché")
        // The key is shown on screen for the authenticator app.
        var secret = ""
        until {
            // The enrolment key appears as an upper-case base32 string of at least 16 characters.
            // It is polled because the screen fills it in after the request returns.
            secret = texts().firstOrNull { Regex("^[A-Z2-7]{16,}$").matches(it) } ?: ""
            secret.isNotEmpty()
        }
        // The code is computed from the current time with the stub's `Totp`, so it is valid for
        // the stub's check of the same secret.
        type("Code à 6 chiffres affiché", Totp.code(secret, System.currentTimeMillis()))
        press("Activer")
        waitText("Accueil")
        // After enrolment the local session and the server account both reach the "full" stage,
        // and the account becomes the phone's owner.
        assertEquals("full", Session.stage)
        assertEquals("full", stub.account(NEW)!!.getString("stage"))
        assertEquals(NEW, Session.str("owner"))
    }

    @Test fun twoFactorAccountIsAskedForItsCode() {
        launch()
        login(TOTP_USER, TOTP_PASS)
        waitText("Code à 6 chiffres (double authentification)")
        // The wrong code is the first of 000000 to 999999 that `Totp.verify` rejects, so it stays
        // wrong even if one repeated-digit code happens to be valid right now.
        type("Code à 6 chiffres (double authentification)", (0..9).map { "$it".repeat(6) }.first { !Totp.verify(TOTP_SECRET, it) })
        press("Se connecter")
        waitText("Code de double authentification incorrect.")
        // `assertExists` on a single-node finder also fails if the error text appears more than
        // once.
        compose.onNodeWithText("Code de double authentification incorrect.").assertExists()
        type("Code à 6 chiffres (double authentification)", Totp.code(TOTP_SECRET, System.currentTimeMillis()))
        press("Se connecter")
        waitText("Accueil")
    }

    @Test fun wrongPasswordAndDifferingNewPasswordsAreRefused() {
        launch()
        login(SIMPLE, "mauvais")
        waitText("Identifiant ou mot de passe incorrect.")
        // A refused login leaves no token behind.
        assertNull(Session.token)
        // The provisional account reaches the forced change, where the two fields must agree.
        login(NEW, NEW_PASS)
        waitText("J'accepte")
        compose.onNode(isToggleable()).performClick()
        press("J'accepte")
        waitText("Changer le mot de passe")
        type("Nouveau mot de passe (10+ caractères, lettres et chiffres)", "Nouveau2025pass")
        type("Confirmer le mot de passe", "Autre2025pass")
        press("Changer le mot de passe")
        waitText("Les deux mots de passe ne correspondent pas.")
        // The mismatch leaves the server account at the password-change stage.
        assertEquals("pwchange", stub.account(NEW)!!.getString("stage"))
    }

    @Test fun anotherAccountIsHeldBackWhileTheFirstHasUnsentRecords() {
        signIn()
        // The pending record belongs to the default account that `signIn` used. `clearAuth` then
        // drops the token, but the owner stays, as the later assertion shows.
        record("pending")
        Session.clearAuth()
        launch()
        login(TOTP_USER, TOTP_PASS)
        waitText("Code à 6 chiffres (double authentification)")
        type("Code à 6 chiffres (double authentification)", Totp.code(TOTP_SECRET, System.currentTimeMillis()))
        press("Se connecter")
        // The refusal names the owner that still has unsent records.
        waitText("« agent.simple »", substring = true)
        // Nothing changes: the record stays, no new token is kept, the owner is unchanged and the
        // sign-in button is still shown.
        assertEquals(1, Store.count())
        assertNull(Session.token)
        assertEquals(SIMPLE, Session.str("owner"))
        assertTrue(compose.onAllNodesWithText("Se connecter").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun logoutFromThePlusTabReturnsToSignIn() {
        signIn()
        launch()
        press("Plus")
        press("Se déconnecter")
        // Index 1 picks the second node with this text, which appears after the first tap.
        press("Se déconnecter", 1)
        waitText("Connexion")
        // The token is cleared asynchronously, so this polls; the expired flag is then set.
        until { Session.token == null }
        assertTrue(Session.expired.value)
    }
}
