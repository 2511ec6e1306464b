/*
 * Handles the skip action from a transaction notification. It dismisses the notification, marks a
 * detected transaction as skipped in Store, signals Bus, then reports the skip to the server in
 * the background.
 */
package com.mivilin.transidentity

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivilin.registre.core.Api
import org.json.JSONObject

class TxActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != SKIP) return
        val id = intent.getStringExtra("id") ?: return
        ctx.getSystemService(NotificationManager::class.java)?.cancel(id.hashCode())

        val t = Store.get(id) ?: return
        // Only transactions still in state detected are changed, so a repeated tap has no further
        // effect.
        if (t.optString("state") != "detected") return          // déjà traitée
        t.put("state", "skipped")
        Store.put(t)
        Bus.bump()

        // goAsync keeps the broadcast alive while the thread posts. finish in finally runs even
        // when the post fails, and the local state change stands either way.
        val pending = goAsync()
        Thread {
            try {
                Api.post("/trans/skip", JSONObject()
                    .put("network", t.optString("network"))
                    .put("tx_id", t.optString("tx_id"))
                    .put("amount", t.optDouble("amount")))
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object { const val SKIP = "bf.mivilin.transidentity.SKIP" }
}
