package com.mivilin.transidentity

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.DashboardPermissionBanner(
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ctx: Context,
) {
    with(PermissionsCardContent(permLauncher, ctx)) { Content() }
}
