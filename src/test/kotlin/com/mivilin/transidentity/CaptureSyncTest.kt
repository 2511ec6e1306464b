package com.mivilin.transidentity

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.registre.core.Session
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// SmsReceiver → Records → Alerts/TxActionReceiver, Syncer, ServerSync, DeviceEvents.
@RunWith(AndroidJUnit4::class)
class CaptureSyncTest : AppTest() {
    /** GSM 7-bit packing (letters, digits and the punctuation of the test SMS share ASCII codes). */
    private fun pack(s: String): ByteArray {
        // acc holds the bits not yet written and bits their count.
        val out = ByteArrayOutputStream(); var acc = 0; var bits = 0
        // Each character adds 7 bits above those waiting and every full byte is written from the
        // bottom; for "AB", acc becomes 0x41 or (0x42 shl 7) = 0x2141, 0x41 is written and 0x21
        // stays with 6 bits.
        for (c in s) { acc = acc or (c.code shl bits); bits += 7; while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 } }
        // Fewer than 8 leftover bits form a last byte, so "AB" ends as 0x41 0x21; 8 characters
        // fill exactly 7 bytes and leave none.
        if (bits > 0) out.write(acc)
        return out.toByteArray()
    }

    /** An SMS-DELIVER PDU from an alphanumeric sender, as the radio hands it to Android. */
    private fun pdu(from: String, body: String): ByteArray {
        val a = pack(from)
        // The sender's length field is twice its packed size, while the body's is its character
        // count rather than its packed size, and it must fit in one byte.
        return byteArrayOf(0, 4, (a.size * 2).toByte(), 0xD0.toByte()) + a +
            byteArrayOf(0, 0, 0x42, 0x30, 0x51, 0x41, 0x22, 0, 0, body.length.toByte()) + pack(body)
    }

    /** Broadcasts SMS_RECEIVED (the parts of one SMS) as the system does, and waits for the receiver's background work. */
    private fun deliver(vararg parts: String, from: String = "OrangeMoney") {
        // Each part becomes its own PDU in the pdus extra, the form in which a multipart SMS
        // reaches a receiver.
        val i = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { pdu(from, it) }.toTypedArray<Any>() as java.io.Serializable).putExtra("format", "3gpp")
        // Running the main looper delivers the broadcast to onReceive before the receiver is
        // looked up.
        app.sendBroadcast(i)
        shadowOf(Looper.getMainLooper()).idle()
        val rcv = shadowOf(app).getReceiversForIntent(i).single { it is SmsReceiver }
        // If the receiver went asynchronous, its pending result's future is awaited for up to ten
        // seconds so the stored record exists when the test checks.
        shadowOf(rcv).originalPendingResult?.let { shadowOf(it).future.get(10, TimeUnit.SECONDS) }
    }

    /**
     * A getter, so every use reads the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * Two parts split at character 70 must make one record with the joined text, and a repeat of
     * the same SMS adds neither a record nor a notification; once registered, the sync uploads
     * photo, person and operation.
     */
    @Test fun operatorSmsEndsAsASyncedOperationOnceRegistered() {
        signIn(); Prefs.smsReader = true
        deliver(orangeSms().take(70), orangeSms().drop(70))
        val r = Store.all().single()
        assertEquals("detected", r.getString("state")); assertEquals("auto", r.getString("source"))
        assertEquals("OrangeMoney", r.getString("sender")); assertEquals(orangeSms(), r.getString("sms_raw"))
        assertEquals(1, notifications.size)
        deliver(orangeSms())
        assertEquals(1, Store.count()); assertEquals(1, notifications.size)
        // Registered as RegisterScreen saves it: the card's person and photo, then pending.
        val id = r.getString("id")
        // Photo and person mimic what registration saves; the sync must upload the photo as a cnib
        // file, create the person pointing at it, post the operation with the local id as
        // client_uuid and then drop the local photo.
        Store.savePhoto(id, byteArrayOf(1, 2, 3))
        Store.put(r.put("state", "pending").put("has_photo", true).put("person", JSONObject().put("nip", "B1234567")
            .put("last_name", "KABORE").put("first_names", "Ali").put("birth_date", "1990-01-01").put("birth_place", "Ouagadougou")
            .put("sex", "M").put("card_serial", "B1234567").put("issued", "2020-01-01").put("expires", "2030-01-01")))
        assertEquals(Syncer.Outcome.DONE, Syncer.runBlocking())
        // single() on each stub list also checks that exactly one file, person and operation
        // reached the server.
        val file = stub.files().single(); val person = stub.persons().single(); val op = stub.operations(SIMPLE).single()
        assertEquals(3, file.getInt("size")); assertEquals("cnib", file.getString("kind"))
        assertEquals("B1234567", person.getString("nip")); assertEquals(file.getString("id"), person.getJSONObject("card").getString("image_file_id"))
        assertEquals(id, op.getString("client_uuid")); assertEquals(person.getLong("id"), op.getLong("person_id"))
        assertEquals("CI240315.1422.12345", op.getString("tx_id")); assertEquals("auto", op.getString("source"))
        val s = Store.get(id)!!
        assertEquals("synced", s.getString("state")); assertEquals(op.getLong("id"), s.getLong("server_id"))
        assertNull(Store.loadPhoto(id))
        // A tax quotepart ahead of the commission's quotepart is read as the tax alone.
        val taxed = record(sms = orangeSms(txId = "CI240315.1422.33333").replace("Quotepart: 125", "Taxe Quotepart: 50. Quotepart: 125"))
        // The commission stays the 125 of the last Quotepart, while the 50 that follows Taxe
        // becomes the tax.
        assertEquals(125.0 to 50.0, taxed.getDouble("commission") to taxed.getDouble("tax"))
    }

    /**
     * With SMS reading off, and then from a numeric sender, nothing is stored; only the third
     * delivery makes a record and its notification.
     */
    @Test fun notificationOpensTheRecordAndIgnorerSkipsIt() {
        signIn()
        Prefs.smsReader = false
        deliver(orangeSms())
        Prefs.smsReader = true
        deliver(orangeSms(), from = "70123456")
        assertEquals(0, Store.count())
        deliver(orangeSms())
        val id = Store.all().single().getString("id")
        val n = notifications.single()
        // The notification's tap intent carries the record's id under rec.
        assertEquals(id, shadowOf(n.contentIntent).savedIntent.getStringExtra("rec"))
        assertEquals("Ignorer", n.actions.single().title)
        // Sending the Ignorer action marks the record skipped and clears the notification; the
        // skip reaches the server in the background, hence the until.
        n.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("skipped", Store.get(id)!!.getString("state"))
        assertTrue(notifications.isEmpty())
        until { stub.skips().size == 1 }
        assertEquals("CI240315.1422.12345", stub.skips().single().getString("tx_id"))
    }

    /**
     * A copy of a synced operation under a new local id must end synced with a note, an SMS the
     * server cannot read must end in conflict, and the server keeps one operation.
     */
    @Test fun syncerTellsDuplicatesAndConflictsApart() {
        signIn()
        val a = record("pending")
        assertEquals(Syncer.Outcome.DONE, Syncer.runBlocking())
        // The same operation kept under another local id (already on the server), and an SMS the server cannot read.
        val dup = JSONObject(Store.get(a.getString("id")).toString()).put("id", Store.newId()).put("state", "pending")
        dup.remove("server_id"); Store.put(dup)
        // The text is swapped after ingest, so the record is pending locally while its SMS is
        // unreadable to the server.
        val bad = record("pending", orangeSms(txId = "CI240315.1422.22222")).put("sms_raw", "Bonjour"); Store.put(bad)
        assertEquals(Syncer.Outcome.DONE, Syncer.runBlocking())
        Store.get(dup.getString("id"))!!.let { assertEquals("synced", it.getString("state")); assertEquals("Déjà présente sur le serveur", it.getString("sync_note")) }
        Store.get(bad.getString("id"))!!.let { assertEquals("conflict", it.getString("state")); assertEquals("SMS non reconnu.", it.getString("error")) }
        assertEquals(1, stub.operations(SIMPLE).size)
    }

    @Test fun serverSyncPullsWhatThePhoneLacksAndRecordsSurviveARestart() {
        signIn()
        val a = record("pending"); val b = record("pending", orangeSms(txId = "CI240315.1422.44444", amount = "10,000"))
        Syncer.runBlocking()
        // Right after a full sync the reconcile gives this baseline result.
        assertEquals(ServerSync.Result(0, 0, 2), ServerSync.reconcileIfNeeded())
        // The phone lost one record and never heard the server's answer for the other.
        Store.wipe()
        Store.put(b.put("state", "pending"))
        // With one record lost and the other put back to pending, the result changes in its first
        // two fields.
        assertEquals(ServerSync.Result(1, 1, 2), ServerSync.reconcileIfNeeded())
        val got = Store.get(a.getString("id"))!!
        assertEquals("synced", got.getString("state")); assertEquals("Récupérée depuis le serveur", got.getString("sync_note"))
        // The pulled record carries the amount and counterpart phone of the original SMS.
        assertEquals(25_000.0, got.getDouble("amount"), 0.0); assertEquals("70123456", got.getString("cp_phone"))
        assertEquals("synced", Store.get(b.getString("id"))!!.getString("state"))
        // Re-initialising the store shows the pulled and updated records were written to storage,
        // not only held in memory.
        Store.init(app)
        assertEquals(listOf("synced", "synced"), Store.all().map { it.getString("state") })
        assertEquals(setOf(a.getString("id"), b.getString("id")), Store.all().map { it.getString("id") }.toSet())
    }

    /**
     * A change is posted as a device event when the activity resumes while signed in; a revocation
     * made while signed out is never posted, and after signing in again only the later grant is.
     */
    @Test fun smsPermissionChangesArePostedOnlyWhileSignedIn() {
        val sms = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // Dropping to CREATED and coming back to RESUMED makes the activity resume again, which is
        // when the changes are expected to be posted.
        fun restart(s: androidx.test.core.app.ActivityScenario<MainActivity>) { s.moveToState(Lifecycle.State.CREATED); s.moveToState(Lifecycle.State.RESUMED) }
        fun types() = stub.deviceEvents().map { it.getString("type") }
        signIn()
        shadowOf(app).grantPermissions(*sms)
        val s = launch()
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS); restart(s)
        until { types() == listOf("sms_permission_revoked") }
        shadowOf(app).grantPermissions(*sms); restart(s)
        until { types() == listOf("sms_permission_revoked", "sms_permission_granted") }
        // Revoked while signed out: nothing then, and nothing once signed in again.
        Session.clearAuth()
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS); restart(s)
        signIn(); restart(s)
        shadowOf(app).grantPermissions(*sms); restart(s)
        // The count is awaited first and the whole list compared afterwards, so a stray revocation
        // fails the assertion instead of timing out.
        until { types().size == 3 }
        assertEquals(listOf("sms_permission_revoked", "sms_permission_granted", "sms_permission_granted"), types())
    }
}
