package com.mivilin.transidentity

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Ferme l'offre en cours s'il y en a une, puis interrompt le thread de transfert. */
private class SendScreenDisposable(
    private val thread: Thread,
    private val offerState: MutableState<Transfer.Offer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Any open offer is closed before the thread is interrupted. With no offer, only the
        // interrupt happens.
        offerState.value?.close()
        thread.interrupt()
    }
}
