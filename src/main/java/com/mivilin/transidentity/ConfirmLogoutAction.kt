/*
 * Confirms logout by closing the confirmation dialog at once, then in a coroutine on the IO
 * dispatcher calls Auth.logout and marks the session expired only after that call returns.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import com.mivilin.registre.core.Auth
import com.mivilin.registre.core.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConfirmLogoutAction(private val scope: CoroutineScope,
		private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
      confirmLogout.value = false
      scope.launch(Dispatchers.IO) {
        Auth.logout()
        Session.expired.value = true
      }
    }
  }
