/*
 * Callback that hides the join dialog by setting its shared flag to false.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class MessagesTabCloseDialog(
    private val joinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        joinDialog.value = false
    }
}
