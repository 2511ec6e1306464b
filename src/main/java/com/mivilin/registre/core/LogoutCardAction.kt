/*
 * Logout handlers for a confirmation card: invoking hides the prompt, then on the IO dispatcher
 * calls Auth.logout and sets Session.expired to true.
 */
package com.mivilin.registre.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LogoutCardAction(private val scope: CoroutineScope, private val ask: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        ask.value = false
        scope.launch(Dispatchers.IO) { Auth.logout(); Session.expired.value = true }
    }
}

/**
 * Runs done first, then logs out using a throwaway prompt state.
 */
fun logout(scope: CoroutineScope, done: () -> Unit) {
    done()
    LogoutCardAction(scope, mutableStateOf(false))()
}
