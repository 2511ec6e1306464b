/*
 * Covers the deposit screen from number entry to the USSD call: the client's network comes from
 * the server's prefix list, from the agent's own records or from a manual choice, and the code is
 * dialled through the call account of that network's SIM. sims sets up two active SIMs and two
 * phone accounts tied to them by operator code, returning Orange's so the launched call can be
 * checked against it. The second test walks through each refusal the form gives before it prepares
 * a deposit.
 */
package com.mivilin.transidentity

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

// DepositScreen, NetHint, Sims, UssdConfig (refreshed from the server) and Ussd.launch.
@RunWith(AndroidJUnit4::class)
class DepositTest : AppTest() {
    /** The phone's SIMs: slot 1 Orange, slot 2 Telecel; their call accounts listed Telecel first. Returns Orange's. */
    private fun sims(): PhoneAccountHandle {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)!!).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Orange BF").setMcc("613").setMnc("02").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Telecel Faso").setMcc("613").setMnc("03").buildSubscriptionInfo())
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java)!!)
        // Accounts are registered Telecel first so the Orange account is not simply the first
        // listed; the list keeps that order and last() is Orange's handle.
        return listOf("61303", "61302").map { op ->
            val h = PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), op)
            telecom.registerPhoneAccount(PhoneAccount.builder(h, op).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecom).enablePhoneAccount(h, true)
            // Each handle gets its own TelephonyManager reporting that operator code, which ties
            // the account to a SIM.
            tm.setTelephonyManagerForHandle(h, TelephonyManager(app).also { shadowOf(it).setSimOperator(op) })
            h
        }.last()
    }

    /**
     * Waiting for the SIM 1 label ensures the SIM list is loaded before anything is typed.
     */
    private fun openDeposit() { launch(); press("Plus"); press("Dépôt"); waitText("SIM 1 · Orange BF") }

    private fun refused(msg: String) { press("Déposer"); waitText(msg) }

    @Test fun depositStartsTheServerUssdCodeOnTheChosenNetworksSim() {
        signIn()
        val orange = sims()
        openDeposit()
        // 76 is an Orange prefix only in the server's list.
        type("Numéro (8 chiffres)", "+226 76 12 34 56")
        // The country code and spaces are dropped, leaving the 76123456 shown in the confirmation.
        waitText("Réseau détecté : Orange Money (préfixe 76)")
        type("Montant (FCFA)", "5 000")
        press("Déposer")
        waitText("Confirmer le dépôt ?")
        // The amount typed as "5 000" is read as 5000, which ends the USSD code.
        assertTrue(texts().containsAll(listOf("76123456", "Orange Money", "5 000 F", "SIM 1 · Orange BF", "*144*2*1*76123456*5000#")))
        press("Appeler le dépôt")
        waitText("Code lancé")
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The # is percent-encoded as %23 in the tel: Uri, so the whole code reaches the dialler.
        assertEquals("tel:*144*2*1*76123456*5000%23", call.dataString)
        // The call goes through Orange's account although Telecel's was registered first.
        assertEquals(orange, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
    }

    @Test fun networkComesFromTheRecordsOrTheChoiceAndEachBadFormIsRefused() {
        signIn()
        record()                                                          // Orange client 70123456
        // A Telecel deposit record makes 78998877 a known Telecel client.
        Store.put(Records.manual("telecel", "deposit", 1000.0, "TX1", "78998877", "SAWADOGO Awa"))
        sims()
        openDeposit()
        type("Numéro (8 chiffres)", "1234")
        refused("Numéro du client invalide : 8 chiffres attendus.")
        // 70 is a Moov prefix on the server, but this client was served on Orange.
        type("Numéro (8 chiffres)", "70123456")
        // For a client already served, the records win over the server's prefix list.
        waitText("Réseau détecté : Orange Money (d'après vos opérations)")
        type("Numéro (8 chiffres)", "78998877")
        type("Montant (FCFA)", "5000")
        refused("Telecel n'est pas encore pris en charge.")
        type("Numéro (8 chiffres)", "99123456")
        // 99 matches neither the records nor a prefix, so the network choice buttons appear.
        waitText("Réseau non reconnu : choisissez-le ci-dessous.")
        refused("Choisissez le réseau du client.")
        press("Moov Money")
        // Only a warning: the form still goes on to check the amount.
        waitText("Aucune SIM Moov détectée dans ce téléphone : vérifiez votre choix.")
        type("Montant (FCFA)", "50")
        refused("Montant invalide (100 F minimum).")
        type("Montant (FCFA)", "5000001")
        refused("Montant trop élevé.")
        type("Montant (FCFA)", "5000")
        // With no Moov SIM, none is picked for the user, so the SIM must be chosen by hand.
        refused("Choisissez la SIM à utiliser.")
        press("SIM 2 · Telecel Faso")
        press("Déposer")
        // Choosing the Telecel SIM for a Moov deposit brings a warning, yet the Moov code is still
        // prepared.
        waitText("Attention : la SIM choisie semble être Telecel.")
        assertTrue("*555*2*1*99123456*5000#" in texts())
    }
}
