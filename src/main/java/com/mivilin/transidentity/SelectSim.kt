package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class SelectSim(
    private val sim: SimInfo,
    private val simId: MutableState<Int>,
    private val simManual: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets simManual so the choice is recorded as made by the user.
     */
    override fun invoke() { simId.value = sim.subId; simManual.value = true }
}
