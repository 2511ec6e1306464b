/*
 * Click handler that closes the detail dialog by clearing its shared flag.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class DetailDismissClick(private val dialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { dialog.value = false }
}
