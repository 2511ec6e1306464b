/*
 * Passes the tab index straight to NavState.setTab with no range check.
 */
package com.mivilin.transidentity

internal object HomeScreenTabSelect : (Int) -> Unit {
    override fun invoke(tab: Int) { NavState.setTab(tab) }
}
