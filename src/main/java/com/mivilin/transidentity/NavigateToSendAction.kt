/*
 * Callable that requests navigation to the Send screen through nav.
 */
package com.mivilin.transidentity

internal class NavigateToSendAction(private val nav: (Screen) -> Unit) : () -> Unit {
    override fun invoke() {
        nav(Screen.Send)
    }
}
