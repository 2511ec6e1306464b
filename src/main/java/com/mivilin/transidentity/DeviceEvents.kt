package com.mivilin.transidentity

import android.Manifest
import android.content.Context
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Detecção de mudança da permissão de SMS.
 *
 * Estratégia: comparar estado atual com o último conhecido na sessão.
 * Se perdeu, envia evento de revogação; se ganhou, envia evento de
 * concessão. Sem estado anterior, apenas grava a referência.
 */
object DeviceEvents {
    fun checkSmsPermission(ctx: Context) {
        val granted = hasPerm(ctx, Manifest.permission.RECEIVE_SMS) &&
                      hasPerm(ctx, Manifest.permission.READ_SMS)
        val s = Session.str("perm_sms_known")
        // An unset or unparseable stored value gives null, so the first check only records state.
        val wasGranted = s?.toBooleanStrictOrNull()
        // Stored before reporting, so a failed post is not retried on later checks.
        Session.putStr("perm_sms_known", granted.toString())

        // Events go out only on a real transition with a logged-in session; the baseline still
        // updates while logged out.
        if (wasGranted == true && !granted && Session.token != null) {
            // Com sessão ativa, detectou queda — emite evento.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    Api.post("/device-events", JSONObject().put("type", "sms_permission_revoked"))
                } catch (e: Exception) {
                }
            }
        } else if (wasGranted == false && granted && Session.token != null) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    Api.post("/device-events", JSONObject().put("type", "sms_permission_granted"))
                } catch (e: Exception) {
                }
            }
        }
    }
}
