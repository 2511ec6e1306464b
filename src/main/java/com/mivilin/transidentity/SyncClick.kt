/*
 * Click handler for the dashboard sync action: it asks dashboardTabSyncing whether the shared flag
 * reports a running sync and, only when it does not, starts dashboardTabRunSync with the coroutine
 * scope, that same flag and the message state.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SyncClick(
            private val syncingState: MutableState<Boolean>,
            private val scope: CoroutineScope,
            private val msgState: MutableState<String?>
        ) : () -> Unit {
            override fun invoke() {
                // Ignore the click while a sync is already running
                if (!dashboardTabSyncing(
                        syncingState
                    )
                ) dashboardTabRunSync(
                    scope,
                    syncingState,
                    msgState
                )
            }
        }
