package com.mivilin.registre.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Both fields are read once, so later edits don't change this request.
 */
suspend fun changePasswordFlow(
    passState: MutableState<String>, newPassState: MutableState<String>
) = Auth.changePassword(
    passState.value, newPassState.value
)

/**
 * Forced change right after a login with a provisional password: the server takes the new one
 * alone.
 */
suspend fun changePassword(newPass: String): String = withContext(Dispatchers.IO) {
    val r = Api.post("/auth/change-password", JSONObject().put("new_password", newPass))
    Session.stage = r.getString("stage")
    r.getString("stage")
}
