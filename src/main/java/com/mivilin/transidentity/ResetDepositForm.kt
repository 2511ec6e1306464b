package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class ResetDepositForm(
    private val launched: MutableState<String?>,
    private val phone: MutableState<String>,
    private val amount: MutableState<String>,
    private val netManual: MutableState<Boolean>,
    private val simManual: MutableState<Boolean>,
    private val network: MutableState<String?>,
) : () -> Unit {
    /**
     * Clears the fields, the launched marker and both manual flags; the selected SIM id is not
     * touched.
     */
    override fun invoke() { launched.value = null; phone.value = ""; amount.value = ""; netManual.value = false; simManual.value = false; network.value = null }
}
