package com.mivilin.transidentity

import androidx.compose.runtime.MutableIntState

/** Fraction de progression (0..1) calculée à partir du pourcentage de la carte. */
internal class UpdateProgressFraction(
    private val progress: MutableIntState,
) : () -> Float {

    override fun invoke(): Float {
        // No clamping is done, so 45 gives 0.45 and 150 gives 1.5.
        return progress.intValue / 100f
    }
}
