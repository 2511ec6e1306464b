package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class PhoneInputHandler(
    private val phone: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Caps input at 16 characters without filtering; any edit clears the error.
     */
    override fun invoke(input: String) { phone.value = input.take(16); error.value = null }
}
