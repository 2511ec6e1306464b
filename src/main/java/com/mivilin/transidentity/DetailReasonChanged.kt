/*
 * Text-change callback that writes each edit into the shared reason state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class DetailReasonChanged(private val reason: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { reason.value = it }
}
