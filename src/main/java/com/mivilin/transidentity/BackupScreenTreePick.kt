package com.mivilin.transidentity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Après le choix du dossier : première sauvegarde, puis mise à jour de la date et du message. */
internal suspend fun backupScreenTreePick(
    ctx: Context,
    last: MutableState<Long?>,
    msg: MutableState<String?>,
) {
    // The folder write runs on the IO dispatcher, off the caller's thread.
    val ok = withContext(Dispatchers.IO) { autoBackupTask(ctx) }
    // Read even when the write failed. A missing or non-numeric stored value gives null.
    last.value = Session.str("last_backup")?.toLongOrNull()
    msg.value =
        if (ok) "Dossier choisi : première sauvegarde faite. Ensuite, une sauvegarde " + "est faite chaque jour."
        else "Dossier choisi, mais l'écriture a échoué."
}
