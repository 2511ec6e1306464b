/*
 * Text-change callback that writes each edit into the shared new-name state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class DetailNewNameChanged(private val newName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { newName.value = it }
}
