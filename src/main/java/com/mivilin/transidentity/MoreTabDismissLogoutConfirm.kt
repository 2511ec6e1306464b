/*
 * Sets the logout confirmation flag to false, closing it without logging out.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class MoreTabDismissLogoutConfirm(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmLogout.value = false }
}
