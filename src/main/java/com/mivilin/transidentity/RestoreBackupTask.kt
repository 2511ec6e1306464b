/*
 * Reads the file at uri, decrypts it with code and restores the zip, returning a user-facing
 * message.
 */
package com.mivilin.transidentity

import android.content.Context
import android.net.Uri

internal suspend fun restoreBackupTask(
    ctx: Context,
    uri: Uri,
    code: String,
): String {
    val bytes = try {
        ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    } catch (e: Exception) {
        // A read failure gives the same message as a wrong code.
        return "Code de récupération incorrect ou fichier invalide."
    }
    return try {
        val zip = Backup.decryptWithCode(bytes, code)
        val result = Backup.restoreZip(zip)
        if (result.error != null) result.error
        else {
            // Reached only when restoreZip reports no error; then the code is adopted and sync is
            // kicked.
            Backup.adoptRecoveryCode(code)
            SyncScheduler.kick(ctx)
            "Restauration terminée : ${result.added} ajouté(s), " +
                "${result.skipped} déjà présent(s). L'envoi reprend automatiquement."
        }
    } catch (e: Exception) {
        "Code de récupération incorrect ou fichier invalide."
    }
}
