/*
 * Runs restoreBackupTask on the IO dispatcher and, once it finishes, stores its returned text in
 * msgState back on the calling coroutine's context.
 */
package com.mivilin.transidentity

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackupCoroutine(
    ctx: Context,
    uri: Uri,
    code: String,
    msgState: MutableState<String>,
) {
    setBackupMessage(msgState, withContext(Dispatchers.IO) {
        restoreBackupTask(ctx, uri, code)
    })
}
