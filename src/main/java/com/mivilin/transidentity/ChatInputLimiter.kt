package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

@Suppress("KotlinConstantConditions", "SpellCheckingInspection")
private class ChatInputLimiter(
    private val textState: MutableState<String>
) : Function1<String, Unit> {
    /**
     * Keeps only the first 1000 characters, so a long paste is cut short rather than refused.
     */
    override fun invoke(it: String) { setChatScreenText(textState, it.take(1000)) }
}
