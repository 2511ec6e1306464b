package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class AmountPresetAction(
    private val v: Long,
    private val amount: MutableState<String>,
) : () -> Unit {
    /**
     * Overwrites the amount without clearing the error, unlike typed input.
     */
    override fun invoke() { amount.value = v.toString() }
}
