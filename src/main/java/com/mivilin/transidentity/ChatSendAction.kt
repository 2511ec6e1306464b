/*
 * Sends the chat text to a group and reloads the messages. The text is read and trimmed at once
 * and sending is set to true. A coroutine then sends on the IO dispatcher, and on success it
 * clears the text and refreshes the items, read-only and error states. Any Exception becomes an
 * error message instead, and sending returns to false in both cases.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.errText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class ChatSendAction(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val groupId: Int,
    private val itemsState: MutableState<List<JSONObject>>,
    private val readonlyState: MutableState<Boolean>,
    private val errState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The text is read before launch, so later edits are not sent, and an empty string after
        // trim is still sent.
        val clean = chatScreenText(textState).trim()
        setChatScreenSending(sendingState, true)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { Msg.send(groupId, clean) }
                // The text is cleared only after a successful send, so a failed send keeps the
                // text in the field.
                setChatScreenText(textState, "")
                chatScreenRefresh(itemsState, groupId, readonlyState, errState)
            } catch (e: Exception) {
                setChatScreenError(errState, errText(e))
            }
            setChatScreenSending(sendingState, false)
        }
    }
}
