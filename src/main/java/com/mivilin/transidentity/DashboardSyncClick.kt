/*
 * Click handler that starts a dashboard sync by passing its coroutine scope, syncing flag and
 * message state to dashboardTabRunSync.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DashboardSyncClick(
    private val scope: CoroutineScope,
    private val syncing: MutableState<Boolean>,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        dashboardTabRunSync(scope, syncing, msg)
    }
}
