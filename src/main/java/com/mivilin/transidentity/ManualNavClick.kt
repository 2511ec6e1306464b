/*
 * Click handler that forwards Screen.Manual to the supplied nav callback when invoked.
 */
package com.mivilin.transidentity

internal class ManualNavClick(private val nav: (Screen) -> Unit) : () -> Unit {
            override fun invoke() {
                nav(
                    Screen.Manual
                )
            }
        }
