package com.mivilin.transidentity

import com.mivilin.registre.core.Api
import org.json.JSONObject

/** Écran de sauvegarde : comptage serveur et restauration depuis le serveur (via ServerSync). */
object SyncManager {
    /** Nombre d'opérations que le serveur connaît pour ce compte. */
    fun serverTotal(): Int = (Api.get("/trans/stats") as JSONObject).optInt("count", 0)

    /**
     * A full pull, not reconcileIfNeeded, since the user asked to check: the count comparison
     * alone would skip a phone that holds as many records but not the same ones.
     */
    fun syncFromServer(): Int = ServerSync.pullAll().added
}
