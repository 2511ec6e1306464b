package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class DismissConfirm(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirm.value = false }
}
