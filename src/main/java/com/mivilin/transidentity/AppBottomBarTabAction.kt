/*
 * Click handler for a bottom-bar tab: it gives haptic feedback only when switching tabs, then
 * reports the index.
 */
package com.mivilin.transidentity

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class AppBottomBarTabAction(
    private val index: Int,
    private val selected: Int,
    private val haptic: HapticFeedback,
    private val onSelect: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Reselecting the current tab stays silent but still calls onSelect.
        if (index != selected) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelect(index)
    }
}
