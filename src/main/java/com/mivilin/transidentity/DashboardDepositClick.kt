/*
 * Click handler that forwards Screen.Deposit to the supplied nav callback when invoked.
 */
package com.mivilin.transidentity

internal class DashboardDepositClick(private val nav: (Screen) -> Unit) : () -> Unit {
            override fun invoke() {
                nav(
                    Screen.Deposit
                )
            }
        }
