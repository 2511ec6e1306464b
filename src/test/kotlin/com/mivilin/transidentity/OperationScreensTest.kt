/*
 * UI tests for the screens that turn an SMS or a manual entry into a record, register its client
 * and sync it. A fake SMS content provider feeds the picker. `saveThenSync` saves while the API
 * points at an unreachable port, so the record is stored pending, then restores the stub's URL and
 * kicks `SyncScheduler` until the record is "synced". Assertions compare the local `Store`, the
 * operations, persons and requests the stub received, and on-screen text. `Api.baseUrl` is a
 * shared global that some tests repoint, and each repoint is set back to `stub.baseUrl` before the
 * next step needs the stub.
 */
package com.mivilin.transidentity

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.registre.core.Api
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

// PickScreen, ManualScreen, RegisterScreen, DetailScreen, ClientsScreen → ClientDetailScreen.
@RunWith(AndroidJUnit4::class)
class OperationScreensTest : AppTest() {
    /** The phone's SMS inbox (sender to body, newest first), as the system's provider answers PickScreen. */
    private fun inbox(vararg sms: Pair<String, String>) {
        // The picker reads the inbox only once the SMS read permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        ShadowContentResolver.registerProviderInternal("sms", object : ContentProvider() {
            override fun onCreate() = true
            // Ignores the URI, projection, selection and sort, and returns every message given.
            override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
                MatrixCursor(arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)).apply {
                    // Each row is dated one minute before the previous one, so the first pair is
                    // the newest.
                    sms.forEachIndexed { i, (from, body) -> addRow(arrayOf(from, body, 1_710_000_000_000L - i * 60_000L)) }
                }
            // The write and type calls do nothing; the picker only queries.
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        })
    }

    /** Brings a row of the screen's lazy list into the composition, then clicks it. */
    private fun pick(text: String) {
        // The first node able to scroll to a child is the screen's list.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        press(text)
    }

    /**
     * Gives "" when the record has no state.
     */
    private fun state(id: String) = Store.get(id)!!.optString("state")

    private fun synced(id: String) = until { state(id) == "synced" }

    /** Saves the registration with the server out of reach, so the record is seen pending; then a kick syncs it. */
    private fun saveThenSync(id: String): JSONObject {
        // Port 1 on the loopback address accepts no connection, so the save cannot reach the
        // server.
        Api.baseUrl = "http://127.0.0.1:1"
        press("Enregistrer")
        // Read straight after the press, the record must already be stored as pending.
        val saved = Store.get(id)!!
        assertEquals("pending", saved.optString("state"))
        Api.baseUrl = stub.baseUrl
        SyncScheduler.kick(app)
        synced(id)
        // Returns the pending snapshot, which holds the fields the registration wrote.
        return saved
    }

    @Test fun inboxSmsIsPickedIntoARecordAndItsRegistration() {
        val known = orangeSms(txId = "CI240314.0900.55555", name = "ZONGO PAUL")
        val fresh = orangeSms()
        val notOp = "Votre solde Orange Money est de 150,000 FCFA."
        // The inbox holds, newest first, a new operation, an operation already stored, a personal
        // message from a phone number and a balance notice.
        inbox("OrangeMoney" to fresh, "OrangeMoney" to known, "+22670000000" to "Salut, on se voit ce soir ?", "OrangeMoney" to notOp)
        signIn()
        // The known operation is already on the phone, so its row carries the "already here"
        // label.
        val old = record("pending", known)
        launch()
        press("Choisir un SMS")
        waitText(fresh)
        // The personal message is filtered out of the list.
        assertFalse(texts().any { it.startsWith("Salut") })
        // Exactly one row, the known operation's, is marked as already on the phone.
        assertEquals(listOf("Déjà sur ce téléphone"), texts().filter { it == "Déjà sur ce téléphone" })
        pick(notOp)
        // The balance notice is listed but refused when picked.
        waitText("Ce message n'est pas une opération reconnue.")
        // An operation already on the phone and past identification opens its detail.
        pick(known)
        waitText("Détail de l'opération")
        compose.onNodeWithContentDescription("Retour").performClick()
        press("Choisir un SMS")
        waitText(fresh)
        pick(fresh)
        waitText("Saisir les informations de la carte")
        // The new record is the only one that is not the pre-stored one.
        val r = Store.all().single { it.optString("id") != old.optString("id") }
        // The picked SMS yields a detected, automatic record whose sender is the inbox address.
        assertEquals(listOf("detected", "auto", "CI240315.1422.12345", "OrangeMoney"),
            listOf(r.optString("state"), r.optString("source"), r.optString("tx_id"), r.optString("sender")))
    }

    @Test fun manualEntryIsRefusedForEachCheckThenSavedAndSynced() {
        signIn()
        // This stores the default Orange operation, whose transaction id is typed below to trigger
        // the duplicate check.
        record()
        launch()
        press("Saisie manuelle")
        waitText("Continuer : identifier le client")
        fun refused(msg: String) { press("Continuer : identifier le client"); waitText(msg) }
        // The checks run in order: amount, transaction id length, phone number, then duplicate.
        // Each later check is reached only after the earlier field is corrected.
        type("Montant (FCFA)", "0")
        refused("Montant invalide.")
        type("Montant (FCFA)", "15 000")
        type("N° de transaction (TID / ID)", "AB 12")
        refused("N° de transaction invalide (6 à 30 caractères).")
        // The surrounding spaces are removed, since the id is then found as a duplicate of the
        // stored one.
        type("N° de transaction (TID / ID)", " CI240315.1422.12345 ")
        type("Téléphone du client", "70 11 2")
        refused("Numéro de téléphone invalide.")
        // "+226 70 11 22 33" is stored as 22670112233, as asserted below.
        type("Téléphone du client", "+226 70 11 22 33")
        refused("Cette transaction est déjà sur ce téléphone.")
        // The refusals stored nothing new.
        assertEquals(1, Store.count())
        // The duplicate lookup is per network: the same id on Telecel Money is another operation. (The chips
        // sit in a sideways scroll that performScrollTo stops at, so the form is scrolled up to them first.)
        compose.onNodeWithText("Réseau").performScrollTo()
        press("Telecel Money")
        press("Continuer : identifier le client")
        waitText("Dépôt · Telecel Money")
        // "15 000" is stored as the amount 15000.
        waitText("15 000 F")
        val r = Store.all().single { it.optString("network") == "telecel" }
        assertEquals(listOf("detected", "manual", "CI240315.1422.12345", "22670112233", "15000"),
            listOf("state", "source", "tx_id", "cp_phone", "amount").map { r.optString(it) })
        // Registered, it reaches the server as a manual operation of its network.
        press("Le client n'a pas sa pièce")
        type("Motif *", "Carte oubliée")
        press("Enregistrer")
        // Saving with a reason and no ID card still syncs.
        synced(r.getString("id"))
        val op = stub.operations(SIMPLE).single()
        assertEquals(listOf("telecel", "manual"), listOf(op.optString("network"), op.optString("source")))
    }

    @Test fun cardFieldsRegistrationThenALinkedKnownClientReachTheServer() {
        signIn()
        val a = record().getString("id")
        val b = record(sms = orangeSms(txId = "CI240316.1010.22222", name = "ZONGO PAUL")).getString("id")
        // The `rec` extra opens the registration of record `a` directly.
        launch(mapOf("rec" to a))
        press("Saisir les informations de la carte")
        type("Nom *", "KABORE")
        type("Prénoms *", "Ali")
        press("Enregistrer")
        // Saving with only the names lists each required field still empty.
        waitText("À compléter : N° de CNIB, Date de naissance, Date de délivrance, Date d'expiration")
        type("N° de CNIB (B…) *", "B1234567")
        // Dates are typed as digits day, month, year and stored with slashes, for example 12051990
        // becomes 12/05/1990.
        type("Né(e) le *", "12051990")
        type("Délivrée le *", "03022020")
        type("Expire le *", "02022030")
        press("Le client a signé")
        // The person block holds the card fields plus the signature flag under `extra`.
        val p = saveThenSync(a).getJSONObject("person")
        assertEquals(listOf("KABORE", "Ali", "B1234567", "12/05/1990", "03/02/2020", "02/02/2030", "cnib", "signed"),
            listOf("last_name", "first_names", "card_serial", "birth_date", "issued", "expires", "card_type").map { p.optString(it) } +
                p.getJSONObject("extra").optString("signature"))
        val person = stub.persons().single()
        assertEquals("B1234567", person.getJSONObject("card").optString("serial"))
        val pid = person.getLong("id")
        // The server's id for the new person is written back to the local record.
        assertEquals(pid, Store.get(a)!!.getLong("person_id"))

        // The second operation is linked to that client, found by name among the known ones.
        pick("ZONGO PAUL")
        press("Client déjà connu")
        // A partial lower-case search finds the client stored as KABORE.
        type("Nom ou n° de carte", "kabo")
        press("Ali KABORE")
        waitText("Choisir un autre client")
        val linked = saveThenSync(b)
        assertEquals(pid, linked.getLong("person_id"))
        assertEquals("KABORE", linked.getJSONObject("person").optString("last_name"))
        // The linked record keeps its own copy of the person without a nested `person_id`.
        assertFalse(linked.getJSONObject("person").has("person_id"))
        // Linking reuses the known person instead of creating a second one, so both operations
        // carry the same id.
        assertEquals(1, stub.persons().size)
        assertEquals(listOf(pid, pid), stub.operations(SIMPLE).map { it.getLong("person_id") })
    }

    @Test fun declinedRegistrationKeepsItsReason() {
        signIn()
        val id = record().getString("id")
        launch(mapOf("rec" to id))
        press("Le client n'a pas sa pièce")
        press("Enregistrer")
        // Declining without a reason is refused.
        waitText("Indiquez pourquoi le client n'a pas de pièce.")
        type("Motif *", "Carte oubliée")
        type("Nom de la personne présente", "SAWADOGO ISSA")
        val r = saveThenSync(id)
        // A declined registration stores no person; the server's `person_id` is JSON null, which
        // reads "null".
        assertFalse(r.has("person"))
        assertEquals("Carte oubliée", r.optString("no_id_reason"))
        val op = stub.operations(SIMPLE).single()
        assertEquals(listOf("Carte oubliée", "SAWADOGO ISSA", "null"),
            listOf(op.optString("no_id_reason"), op.optString("presenter_name"), op.get("person_id").toString()))
    }

    @Test fun detailSendsACorrectionRequestAndALaterCashDetail() {
        signIn()
        // A pending record with a reason and a presenter name is stored directly.
        val id = record("pending").put("no_id_reason", "Carte oubliée").put("presenter_name", "SAWADOGO ISSA")
            .also { Store.put(it) }.getString("id")
        launch()
        // Waiting for "synced" ensures the record has the `server_id` that the correction request
        // must cite.
        synced(id)
        val serverId = Store.get(id)!!.getLong("server_id")
        press("Opérations")
        press("SAWADOGO ISSA")
        press("Demander une correction")
        type("Nom correct de la personne présente", "SAWADOGO ISSAKA")
        type("Motif de la correction", "Nom mal écrit")
        press("Envoyer")
        waitText("Demande de correction envoyée.")
        val req = stub.editRequests().single()
        assertEquals(listOf(serverId.toString(), "SAWADOGO ISSAKA", "Nom mal écrit"),
            listOf(req.get("trans_id").toString(), req.getJSONObject("changes").optString("presenter_name"), req.optString("reason")))
        // A cash detail counted after the sync is marked cash_dirty and sent again.
        press("Détail des billets remis")
        waitText("+")
        // One press of "+" counts one 10 000 note. The sync must deliver it and clear
        // `cash_dirty`.
        press("+")
        until { stub.operations(SIMPLE).single().optJSONObject("cash")?.optInt("b10000") == 1 && !Store.get(id)!!.optBoolean("cash_dirty") }
        assertEquals(1, Store.get(id)!!.getJSONObject("cash").optInt("b10000"))
        // A cash detail stored while its POST is on the way stays dirty and goes with the next sync.
        val during = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                Store.put(Store.get(id)!!.put("cash", JSONObject().put("b10000", 2)).put("cash_dirty", true))
                // The length 2 is the byte length of "{}".
                ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        Api.baseUrl = "http://127.0.0.1:${during.address.port}"
        // Marking the record dirty makes the next sync send its cash detail.
        Store.put(Store.get(id)!!.put("cash_dirty", true))
        Syncer.runBlocking()
        during.stop(0)
        // The flag stays set because the record changed while its request was on the way.
        assertTrue(Store.get(id)!!.optBoolean("cash_dirty"))
        Api.baseUrl = stub.baseUrl
        Syncer.runBlocking()
        // The next sync against the stub sends the count of 2 and clears the flag.
        assertEquals(2, stub.operations(SIMPLE).single().getJSONObject("cash").optInt("b10000"))
        assertFalse(Store.get(id)!!.optBoolean("cash_dirty"))
    }

    @Test fun clientsListAndAClientsRecords() {
        // Stores a synced record with a person and `person_id`; records sharing an id count as one
        // client.
        fun client(txId: String, amount: String, personId: Long, last: String, first: String, serial: String) =
            record("synced", orangeSms(txId = txId, amount = amount, name = "$last $first")).apply {
                put("person", JSONObject().put("last_name", last).put("first_names", first).put("card_serial", serial))
                put("person_id", personId); Store.put(this)
            }
        signIn()
        client("CI240310.0800.00001", "25,000", 7, "KABORE", "ALI", "B1234567")
        client("CI240311.0800.00002", "10,000", 7, "KABORE", "ALI", "B1234567")
        client("CI240312.0800.00003", "5,000", 8, "ZONGO", "PAUL", "B7654321")
        // A synced record without a person is not listed as a client, so two clients remain.
        record("synced", orangeSms(txId = "CI240313.0800.00004", amount = "3,000")).put("no_id_reason", "Carte oubliée").also { Store.put(it) }
        launch()
        press("Mes clients")
        waitText("2 client(s) identifié(s)")
        // Each client shows its name as first names then last name, and the last four characters
        // of the card serial.
        assertTrue(texts().containsAll(listOf("ALI KABORE", "••••4567", "PAUL ZONGO", "••••4321")))
        press("ALI KABORE")
        waitText("Opérations (2)")
        // The client's page lists only its own two operations, as signed amounts.
        assertEquals(listOf("+10 000 F", "+25 000 F"), texts().filter { it.startsWith("+") }.sorted())
        press("+10 000 F")
        waitText("Détail de l'opération")
        waitText("10 000 F")
    }
}
