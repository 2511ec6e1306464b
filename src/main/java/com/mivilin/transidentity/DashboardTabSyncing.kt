package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal fun dashboardTabSyncing(syncingState: MutableState<Boolean>): Boolean = syncingState.value
