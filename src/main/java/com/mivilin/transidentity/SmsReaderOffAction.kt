/*
 * Turns the SMS reader off by closing the confirmation dialog, clearing the screen's switch state
 * and saving false to Prefs.smsReader.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class SmsReaderOffAction(private val confirmSms: MutableState<Boolean>, private val smsReader: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
      confirmSms.value = false
      smsReader.value = false
      Prefs.smsReader = false
    }
  }
