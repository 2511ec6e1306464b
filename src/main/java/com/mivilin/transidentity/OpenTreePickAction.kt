/*
 * Callable that starts the given launcher, whose result is a picked Uri or null.
 */
package com.mivilin.transidentity

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenTreePickAction(
    private val treePick: ManagedActivityResultLauncher<Uri?, Uri?>,
) : () -> Unit {
    override fun invoke() {
        treePick.launch(null)
    }
}
