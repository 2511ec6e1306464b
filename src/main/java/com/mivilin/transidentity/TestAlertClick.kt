package com.mivilin.transidentity

import android.content.Context

/** Fires the rule's alert (notification, sound, vibration, voice) for the sample operation. */
internal class TestAlertClick(
    private val context: Context,
    private val kind: String,
    private val net: String,
) : () -> Unit {
    override fun invoke() {
        Alerts.fire(context, sample(kind, net))
    }
}
