package com.mivilin.transidentity

import androidx.compose.runtime.MutableIntState

/** Callback du téléchargement : met à jour le pourcentage exposé à la carte. */
internal class UpdateProgressSetter(
    private val progress: MutableIntState,
) : (Int) -> Unit {

    override fun invoke(p: Int) {
        // The percentage is stored unchanged. Composables reading it recompose.
        progress.intValue = p
    }
}
