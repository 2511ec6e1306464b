/*
 * Callable that resets the stored restore Uri to null when invoked.
 */
package com.mivilin.transidentity

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ClearRestoreUriAction(
    private val restoreUriState: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() { setRestoreUri(restoreUriState, null) }
}
