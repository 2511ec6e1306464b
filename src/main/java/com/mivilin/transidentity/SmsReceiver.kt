package com.mivilin.transidentity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Reçoit les SMS opérateur en arrière-plan et crée l'enregistrement
 * (source auto). Ne se déclenche que si le lecteur est activé (Paramètres).
 */
class SmsReceiver : BroadcastReceiver() {
    /**
     * Parts of a multipart SMS arrive together. The first sender must be an operator, and the
     * bodies are joined in order to rebuild the full text.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (!Prefs.smsReader) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (msgs.isNullOrEmpty()) return
        val sender = msgs[0].originatingAddress ?: return
        if (SmsParser.senderNetwork(sender) == null) return   // expéditeur non opérateur
        val body = msgs.joinToString("") { it.messageBody ?: "" }
        // goAsync keeps the broadcast alive while the thread works. finish runs in finally, so it
        // is called even when ingest throws.
        val pending = goAsync()
        Thread {
            try {
                val created = Records.ingest(ctx.applicationContext, body, sender, "auto")
                if (created != null) Alerts.fire(ctx.applicationContext, created)
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }.start()
    }
}
