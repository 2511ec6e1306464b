/*
 * Click handler that asks, in a single launch, for the SMS receive, SMS read and camera
 * permissions, plus notifications on newer Android versions.
 */
package com.mivilin.transidentity

import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestPermissionsClick(private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) : () -> Unit {
            override fun invoke() {
                val perms = mutableListOf(android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS, android.Manifest.permission.CAMERA)
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
                // appended only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(android.Manifest.permission.POST_NOTIFICATIONS)
                permLauncher.launch(perms.toTypedArray())
            }
        }
