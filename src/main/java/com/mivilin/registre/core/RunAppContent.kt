/*
 * Fills the screen with a Material3 Surface and hosts AppShell inside it, passing every argument
 * through unchanged.
 */
package com.mivilin.registre.core

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun RunAppContent(title: String, subtitle: String, register: Boolean, locked: MutableState<Boolean>, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) { AppShell(title, subtitle, register, locked, content) }
}
