package com.mivilin.transidentity

/**
 * Named click handler that navigates to the pick screen on each invocation.
 */
internal class PickNavClick(private val nav: (Screen) -> Unit) : () -> Unit {
            override fun invoke() {
                nav(
                    Screen.Pick
                )
            }
        }
