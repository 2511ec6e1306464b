package com.mivilin.transidentity

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sauvegarde automatique en arrière-plan. Un échec n'est pas signalé comme une erreur du travail.
 */
class BackupWorker(private val ctx: Context, p: WorkerParameters) :
    CoroutineWorker(ctx, p) {
    /**
     * The backup runs on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Backup.autoBackup(ctx)
            Result.success()
        } catch (e: Exception) {
            // Success is reported even on failure, so WorkManager does not retry this run and the
            // exception is dropped.
            Result.success()
        }
    }
}
