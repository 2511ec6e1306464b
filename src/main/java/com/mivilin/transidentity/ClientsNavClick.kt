/*
 * Click handler passing Screen.Clients to the supplied nav callback on each invocation.
 */
package com.mivilin.transidentity

internal class ClientsNavClick(private val nav: (Screen) -> Unit) : () -> Unit {
            override fun invoke() {
                nav(
                    Screen.Clients
                )
            }
        }
