package com.mivilin.transidentity

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestPhonePermission(
    private val phonePerm: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    /**
     * The result arrives through the launcher's callback, not from this call.
     */
    override fun invoke() { phonePerm.launch(Manifest.permission.READ_PHONE_STATE) }
}
