/*
 * Sets the screenshot confirmation flag to false, closing it without changing any setting.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class MoreTabDismissShotsConfirm(private val confirmShots: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmShots.value = false }
}
