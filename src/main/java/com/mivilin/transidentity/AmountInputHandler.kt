package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class AmountInputHandler(
    private val amount: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        val digits = input.filter { it.isDigit() }
        // Non-digits are dropped and length capped at 9: "12,345" becomes "12345".
        amount.value = digits.take(9)
        error.value = null
    }
}
