/*
 * Starts a restore from the chosen file and the typed code without waiting: invoke snapshots both,
 * clears the stored Uri, then launches restoreBackupCoroutine in scope.
 */
package com.mivilin.transidentity

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreBackupAction(
    private val scope: CoroutineScope,
    private val restoreUriState: MutableState<Uri?>,
    private val codeInputState: MutableState<String>,
    private val ctx: Context,
    private val msgState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Precondition: a Uri must be set, otherwise this throws.
        val uri = getRestoreUri(restoreUriState)!!
        val code = getCodeInput(codeInputState)
        setRestoreUri(restoreUriState, null)
        scope.launch { restoreBackupCoroutine(ctx, uri, code, msgState) }
    }
}
