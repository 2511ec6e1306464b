package com.mivilin.transidentity

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns at once; the share runs later inside the given scope.
 */
internal class LaunchBackupAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch { Backup.share(ctx) }
    }
}
