package com.mivilin.transidentity

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class DialDeposit(
    private val ctx: Context,
    private val callPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val confirm: MutableState<Boolean>,
    private val chosenSim: SimInfo?,
    private val num8: String,
    private val amountL: Long?,
    private val network: MutableState<String?>,
    private val cfg: MutableState<UssdConfig>,
    private val launched: MutableState<String?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Confirm closes first, so the dialog is dismissed whether dialing proceeds or a permission
     * request starts.
     */
    override fun invoke() { confirm.value = false
        // Without CALL_PHONE only the request is launched; this call does not dial afterwards.
        if (hasPerm(ctx, Manifest.permission.CALL_PHONE)) doLaunch(ctx, chosenSim, num8, amountL, network, cfg, launched, error)
        else callPerm.launch(Manifest.permission.CALL_PHONE)
    }
}
