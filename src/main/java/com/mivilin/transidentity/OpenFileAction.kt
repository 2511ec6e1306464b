/*
 * Callable that starts the given document picker, with one filter allowing every MIME type.
 */
package com.mivilin.transidentity

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenFileAction(
    private val open: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() { open.launch(arrayOf("*/*")) }
}
