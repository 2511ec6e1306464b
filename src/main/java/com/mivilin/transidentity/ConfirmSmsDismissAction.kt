/*
 * Dismisses the SMS confirmation dialog by clearing its flag and changes nothing else.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class ConfirmSmsDismissAction(private val confirmSms: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
      confirmSms.value = false
    }
  }
