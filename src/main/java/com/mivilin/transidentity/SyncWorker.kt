package com.mivilin.transidentity

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Synchronisation en arrière-plan par WorkManager.
 *
 *  À chaque passage : d'abord l'envoi des opérations en attente (Syncer),
 *  puis la vérification du flux de messages (Msg), et enfin, si tout a été
 *  envoyé, le rapprochement avec le serveur (ServerSync).
 */
class SyncWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        val outcome = withContext(Dispatchers.IO) { Syncer.runBlocking() }
        // The feed check runs even after RETRY or LOGIN, and its errors are swallowed, so it never
        // changes the worker result.
        withContext(Dispatchers.IO) { try { Msg.checkFeed(applicationContext) } catch (_: Exception) {} }
        if (outcome == Syncer.Outcome.RETRY) return Result.retry()
        if (outcome == Syncer.Outcome.DONE) {
            // Rapprochement seulement quand toutes les opérations sont passées.
            withContext(Dispatchers.IO) {
                try { ServerSync.reconcileIfNeeded() } catch (_: Exception) {}
            }
        }
        // LOGIN also ends in success, so WorkManager does not keep retrying while there is no
        // token or the session has expired.
        return Result.success()
    }
}
