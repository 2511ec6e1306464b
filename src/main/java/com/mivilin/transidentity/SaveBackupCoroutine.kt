/*
 * Writes the pending backup bytes to the chosen Uri on the IO dispatcher, then reports success or
 * the exception message.
 */
package com.mivilin.transidentity

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Écrit [data] dans l'URI choisie via le SAF. "Sauvegarde enregistrée." ; erreur sinon. */
internal suspend fun saveBackupCoroutine(
    ctx: Context,
    uri: Uri,
    data: ByteArray,
    msgState: MutableState<String>,
    pendingDataState: MutableState<ByteArray?>,
) {
    val msg = try {
        withContext(Dispatchers.IO) { writeBackupBytes(ctx, uri, data) }
        "Sauvegarde enregistrée."
    } catch (e: Exception) {
        "Échec : ${e.message}"
    }
    setBackupMessage(msgState, msg)
    // Runs after either outcome, so the pending bytes are dropped even when the write failed.
    setPendingData(pendingDataState, null)
}
