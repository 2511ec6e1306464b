package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun DashboardSyncAction(syncingState: MutableState<Boolean>, scope: CoroutineScope, msgState: MutableState<String?>) =
    SyncClick(syncingState, scope, msgState)()
