package com.mivilin.transidentity

internal fun DashboardManualEntry(nav: (Screen) -> Unit) = ManualNavClick(nav)()
