package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.errText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Envoie les opérations en attente hors du fil principal, puis écrit le résultat dans msg. msg may
 * hold a String or a String?, so it is taken as a state that accepts a String.
 */
internal fun dashboardTabRunSync(scope: CoroutineScope, syncing: MutableState<Boolean>, msg: MutableState<in String>) {
    syncing.value = true
    scope.launch {
        msg.value = try {
            when (withContext(Dispatchers.IO) { dashboardTabSyncOutcome() }) {
                Syncer.Outcome.DONE -> "Synchronisation terminée."
                Syncer.Outcome.RETRY -> "Serveur injoignable : nouvel essai automatique plus tard."
                Syncer.Outcome.LOGIN -> "Session expirée : reconnectez-vous pour envoyer."
            }
        } catch (e: Exception) {
            e.errText()
        }
        syncing.value = false
    }
}
