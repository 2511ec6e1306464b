package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class ValidateAndConfirm(
    private val num8: String,
    private val amountL: Long?,
    private val network: MutableState<String?>,
    private val sims: MutableState<List<SimInfo>>,
    private val simId: MutableState<Int>,
    private val error: MutableState<String?>,
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Confirmation opens only when validate returns true; otherwise confirm keeps its current
        // value.
        if (validate(num8, amountL, network, sims, simId, error)) {
            confirm.value = true
        }
    }
}
