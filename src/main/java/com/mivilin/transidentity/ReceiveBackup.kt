package com.mivilin.transidentity

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reçoit une sauvegarde transférée, affiche le bilan et, en cas de succès, relance la synchronisation. */
internal suspend fun receiveBackup(ctx: Context, text: String, status: MutableState<String?>) {
    // Counts are shown only when there is no error; otherwise the error text replaces them.
    val r = withContext(Dispatchers.IO) { Transfer.receive(text) }
    status.value =
        r.error
            ?: "Terminé : ${r.added} enregistrement(s) ajouté(s), ${r.skipped} déjà présent(s)."
    if (r.error == null) {
        // Sync restarts only after a successful receive.
        SyncScheduler.kick(ctx)
    }
}
