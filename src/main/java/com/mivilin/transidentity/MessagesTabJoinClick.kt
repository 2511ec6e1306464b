/*
 * Joins a group by code: it sets the joining flag and calls Msg.join on the IO dispatcher. On
 * success it hides the dialog, clears the code, reloads groups and opens the joined chat; any
 * Exception becomes joinMsg text instead.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.errText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MessagesTabJoinClick(
    private val scope: CoroutineScope,
    private val joining: MutableState<Boolean>,
    private val nav: (Screen) -> Unit,
    private val code: MutableState<String>,
    private val joinDialog: MutableState<Boolean>,
    private val groups: MutableState<List<org.json.JSONObject>>,
    private val error: MutableState<String>,
    private val joinMsg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        joining.value = true
        scope.launch {
            try {
                // Only this call runs on Dispatchers.IO, and the state updates after it resume in
                // scope's own context.
                val r = withContext(Dispatchers.IO) { Msg.join(code.value) }
                joinDialog.value = false
                code.value = ""
                loadGroups(groups, error)
                nav(Screen.Chat(r.getInt("id"), r.optString("name")))
            } catch (e: Exception) {
                joinMsg.value = errText(e)
            }
            // This is reached after success or a caught Exception, so joining resets either way.
            joining.value = false
        }
    }
}
