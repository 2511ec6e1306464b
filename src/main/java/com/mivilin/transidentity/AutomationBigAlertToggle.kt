/*
 * Switches the big-alert amount between 100000 and 0, updating its text field and saving the
 * number to Prefs.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class AutomationBigAlertToggle(val big: MutableState<Long>, val bigText: MutableState<String>) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        big.value = if (on) 100000L else 0L
        bigText.value = if (on) "100000" else ""
        Prefs.bigAlert = big.value
    }
}
