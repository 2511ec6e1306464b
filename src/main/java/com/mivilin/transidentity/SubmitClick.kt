/*
 * Submits the staged sign-in form: it clears the error, marks the form busy, then runs the current
 * stage's request on Dispatchers.IO and stores the stage it yields. All states are shared with the
 * form, which redraws from them.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import com.mivilin.registre.core.errText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class SubmitClick(private val scope: CoroutineScope, private val error: MutableState<String?>, private val busy: MutableState<Boolean>, private val stage: MutableState<String>, private val newPass: MutableState<String>, private val newPass2: MutableState<String>, private val pass: MutableState<String>, private val code: MutableState<String>, private val terms: MutableState<JSONObject?>, private val user: MutableState<String>, private val totp: MutableState<String>, private val needTotp: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Both are set before launch, so busy shows at once and any old error disappears.
        error.value = null; busy.value = true
        // Runs the request matching the current login stage and moves to the stage the server returns.
        scope.launch {
            // If the new passwords differ, only the error is set: no request runs and the stage
            // stays.
            try { when (stage.value){ "pwchange" -> { if(newPass.value != newPass2.value) error.value="Les deux mots de passe diff\u00e8rent."
                                                                          else { stage.value = withContext(Dispatchers.IO){ changePassword(pass.value, newPass.value) } } }
                        "enroll2fa" -> { stage.value = withContext(Dispatchers.IO){ enroll2fa(code.value) } }
                        "terms" -> { val r = withContext(Dispatchers.IO){ submitTerms(terms.value) }; Session.setStage(r.getString("stage")); stage.value = r.getString("stage") }
                        else -> { stage.value = withContext(Dispatchers.IO){ signIn(user.value, pass.value, totp.value) } } } }
            catch (e: Api.ApiError) { if (e.code == "totp_required") needTotp.value = true; error.value = errText(e) }
            catch (e: Exception) { error.value = errText(e) }
            // Reached after success, a mismatch or either catch, so busy drops back to false.
            busy.value = false
        }
    }
}
