package com.mivilin.transidentity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Backup file, server restore, local snapshots and phone-to-phone transfer (BackupScreen, Backup, Transfer).
@RunWith(AndroidJUnit4::class)
class BackupTest : AppTest() {
    /**
     * Reaches the backup screen through the Plus menu and returns the launched activity, which
     * pick needs for its started-activity queue and the tests need for its content resolver.
     */
    private fun openBackupScreen(): Activity {
        var a: Activity? = null
        launch().onActivity { a = it }
        press("Plus"); press("Sauvegarde")
        waitText("Sauvegarde et restauration")
        return a!!
    }

    /** A document of the system's picker; its bytes are held by the test. */
    private val doc = Uri.parse("content://com.android.externalstorage.documents/document/sauvegarde.rbk")

    /** Answers the document picker the screen opened with [doc]. */
    private fun pick(a: Activity, action: String) {
        // Each poll takes the next request started for a result, so the loop ends on the first one
        // whose action matches.
        var req: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        until { req = shadowOf(a).nextStartedActivityForResult; req?.intent?.action == action }
        // The result carries doc, so whatever the screen then opens or writes is the stream
        // registered for that Uri.
        shadowOf(a).receiveResult(req!!.intent, Activity.RESULT_OK, Intent().setData(doc))
    }

    /**
     * A wrong but well-formed code restores nothing, the stored code typed in lower case with
     * spaces around it restores the record and its photo, and another account is refused even with
     * the right code.
     */
    @Test fun backupFileRestoresWithItsCodeOnlyAndForItsAccountOnly() {
        signIn()
        val id = record().getString("id")
        Store.savePhoto(id, byteArrayOf(7, 7, 7))
        // Read before the recovery entry is cleared below, so the test still has the code to type
        // back.
        val code = Backup.recoveryCode()
        val a = openBackupScreen()
        val saved = ByteArrayOutputStream()
        // What the screen writes for doc lands in saved, which then becomes the file the restore
        // reads.
        shadowOf(a.contentResolver).registerOutputStream(doc, saved)
        press("Sauvegarder maintenant…")
        pick(a, Intent.ACTION_CREATE_DOCUMENT)
        waitText("Sauvegarde enregistrée.")
        // Every open of doc gets a new stream over the saved bytes, so each of the two restore
        // attempts below reads the whole file.
        shadowOf(a.contentResolver).registerInputStreamSupplier(doc) { ByteArrayInputStream(saved.toByteArray()) }
        // A fresh phone: no records, no code stored.
        Store.wipe(); Session.putStr("recovery_$SIMPLE", null)
        press("Restaurer depuis un fichier de sauvegarde")
        pick(a, Intent.ACTION_OPEN_DOCUMENT)
        waitText("Restaurer un fichier")
        type("XXXXX-XXXXX-XXXXX-XXXXX", "AAAAA-BBBBB-CCCCC-DDDDD")
        press("Restaurer")
        waitText("Restauration échouée : Code de récupération incorrect ou fichier invalide.")
        assertEquals(0, Store.count())
        // The restore must accept the code despite the surrounding spaces and the lower case.
        type("XXXXX-XXXXX-XXXXX-XXXXX", " ${code.lowercase()} ")
        press("Restaurer")
        waitText("Restauration : 1 opération(s) rejouée(s). Le plan est reconstruit.")
        assertEquals(id, Store.all().single().getString("id"))
        assertArrayEquals(byteArrayOf(7, 7, 7), Store.loadPhoto(id))
        // The restore puts back the recovery code that was cleared before it.
        assertEquals(code, Backup.recoveryCode())
        // Another account opens the file with the right code and is still refused.
        signIn(TOTP_USER, TOTP_PASS, TOTP_SECRET); Store.wipe()
        // Called directly rather than through the screen, so the exception message can be compared
        // word for word.
        val e = runCatching { Backup.importFrom(a, doc, code) }.exceptionOrNull()
        assertEquals("Cette sauvegarde appartient au compte « $SIMPLE ». Connectez-vous avec ce compte pour la restaurer.", e?.message)
        assertEquals(0, Store.count())
    }

    /**
     * The server holds two operations and the phone two other synced ones, so the counts match
     * while the restore still finds two missing; a second check finds nothing, and an unreachable
     * address gives the connection message.
     */
    @Test fun serverTotalAndRestoreFromServerOnTheBackupScreen() {
        signIn()
        record("pending"); record("pending", orangeSms(txId = "CI240315.1422.55555"))
        assertEquals(Syncer.Outcome.DONE, Syncer.runBlocking())
        // The phone lost those two and holds two others: the counts agree, the records do not.
        Store.wipe()
        record("synced", orangeSms(txId = "CI240315.1422.77777")); record("synced", orangeSms(txId = "CI240315.1422.88888"))
        openBackupScreen()
        waitText("Ce téléphone est à jour")
        // Both counts on the screen show 2, which is why it reports the phone as up to date.
        assertEquals(listOf("2", "2"), texts().filter { it == "2" })
        press("Vérifier et restaurer depuis le serveur")
        waitText("2 opération(s) récupérée(s) : registre reconstitué.")
        // After the pull the phone holds its own two records plus the server's two.
        waitText("4")
        assertEquals(4, Store.syncedCount())
        press("Vérifier et restaurer depuis le serveur")
        waitText("Rien à récupérer : ce téléphone est complet.")
        // Nothing is expected to listen on port 1 of the loopback address, so the next request
        // fails to connect.
        Api.baseUrl = "http://127.0.0.1:1"
        press("Vérifier et restaurer depuis le serveur")
        waitText("Pas de connexion au serveur. Réessayez quand le réseau revient.")
    }

    /**
     * The snapshot written when the activity drops to CREATED is found later, even after another
     * account has written a newer snapshot of its own.
     */
    @Test fun snapshotTakenOnStopIsRestoredAtStartOnAnEmptyStore() {
        signIn()
        val id = record().getString("id")
        // Snapshots are kept in a directory per username, so this one only receives this account's
        // files.
        val dir = File(app.filesDir, "snapshots/$SIMPLE")
        // use closes the scenario once a .tidb file exists; restoreSnapshotIfEmpty then returns 0
        // because the store still holds the record.
        launch().use { it.moveToState(Lifecycle.State.CREATED); until { dir.listFiles().orEmpty().any { f -> f.name.endsWith(".tidb") } } }
        assertEquals(0, Backup.restoreSnapshotIfEmpty(app))
        // Another account's newer snapshot on the same phone does not hide this one.
        signIn(TOTP_USER, TOTP_PASS, TOTP_SECRET); Store.wipe()
        // force = true writes the other account's snapshot at once, making it newer than the
        // first.
        record(sms = orangeSms(txId = "CI240315.1422.99999")); Backup.snapshotLocal(app, force = true)
        signIn(); Store.wipe()
        // 1 is the number of records brought back, the single one saved before.
        assertEquals(1, Backup.restoreSnapshotIfEmpty(app))
        assertEquals(id, Store.all().single().getString("id"))
    }

    /**
     * Builds an offer by hand, serves it on a background thread and receives it on the test
     * thread, then checks that a string which is not a transfer payload is rejected.
     */
    @Test fun transferOfferServedOnLoopbackRestoresTheRecords() {
        signIn()
        val ids = setOf(record().getString("id"), record(sms = orangeSms(txId = "CI240315.1422.66666")).getString("id"))
        // The offer as Transfer.prepare makes it, listening on 127.0.0.1 only.
        val key = ByteArray(32) { it.toByte() }
        // Port 0 lets the system choose a free port and the backlog of 1 admits one waiting
        // connection; the chosen port is what goes into the payload.
        val srv = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val payload = JSONObject().put("v", 1).put("h", "127.0.0.1").put("p", srv.localPort).put("t", "jeton-unique")
            .put("k", Base64.encodeToString(key, Base64.NO_WRAP)).toString()
        // The archive is zipped before the wipe below, so it still contains both records.
        val offer = Transfer.Offer(payload, srv, Backup.encryptRaw(Backup.zipAll(), key), "jeton-unique")
        var served = false
        // serve blocks until it has handled a client, so it runs on its own thread while
        // receiveBackup connects from this one.
        val t = thread { served = offer.serve() }
        Store.wipe()
        val status = mutableStateOf<String?>(null)
        runBlocking { receiveBackup(app, payload, status) }
        // join waits at most ten seconds for serve to return before served is read.
        t.join(10_000)
        assertTrue(served)
        // Both records count as added, none as already present, because the store was wiped before
        // receiving.
        assertEquals("Terminé : 2 enregistrement(s) ajouté(s), 0 déjà présent(s).", status.value)
        assertEquals(ids, Store.all().map { it.getString("id") }.toSet())
        runBlocking { receiveBackup(app, "pas un QR de transfert", status) }
        assertEquals("Ce QR code n'est pas un transfert Trans Identity.", status.value)
    }
}
