/*
 * Click handler that calls back, then navigates to the SMS scan screen.
 */
package com.mivilin.transidentity

internal class PickScanSmsClick(private val back: () -> Unit, private val nav: (Screen) -> Unit) : () -> Unit {
    override fun invoke() { back(); nav(Screen.ScanSms) }
}
