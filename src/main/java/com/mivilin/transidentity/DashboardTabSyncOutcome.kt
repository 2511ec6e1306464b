package com.mivilin.transidentity

/**
 * Reconciles only after a completed sync; a reconcile failure never changes the returned outcome.
 */
internal suspend fun dashboardTabSyncOutcome(): Syncer.Outcome {
    val r = Syncer.runBlocking()
    if (r == Syncer.Outcome.DONE) {
        try {
            ServerSync.reconcileIfNeeded()
        } catch (_: Exception) {
            // Échec de réconciliation ignoré : le résultat de la sync est renvoyé tel quel.
        }
    }
    return r
}
