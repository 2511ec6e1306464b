/*
 * Submit handler that closes the dialog, then posts a correction request for the record's
 * presenter name off the main thread. The request carries the reason, and the handler writes
 * either a success text or the errText message into msg.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.errText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DetailSubmitClick(private val scope: CoroutineScope, private val dialog: MutableState<Boolean>, private val rec: JSONObject, private val newName: MutableState<String>, private val reason: MutableState<String>, private val msg: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // The dialog hides before the request starts, so it stays closed even when the post fails.
        dialog.value = false
        scope.launch {
            msg.value = try {
                withContext(Dispatchers.IO) {
                    // newName and reason are read when the coroutine runs, not when the click
                    // happens.
                    Api.post("/trans/" + rec.getLong("server_id") + "/edit-request", JSONObject().put("changes", JSONObject().put("presenter_name", newName.value)).put("reason", reason.value))
                }
                "Demande de correction envoyée."
            } catch (e: Exception) {
                errText(e)
            }
        }
    }
}
