/*
 * Turns percent progress into a fraction, so 80 gives 0.8.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState

class UpdateProgressFraction(private val progress: MutableState<Int>) : () -> Float {
    override fun invoke() = progress.value / 100f
}
