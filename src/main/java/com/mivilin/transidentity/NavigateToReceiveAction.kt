/*
 * Callable that requests navigation to the Receive screen through nav.
 */
package com.mivilin.transidentity

internal class NavigateToReceiveAction(private val nav: (Screen) -> Unit) : () -> Unit {
    override fun invoke() {
        nav(Screen.Receive)
    }
}
