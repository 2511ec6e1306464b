package com.mivilin.transidentity

internal fun DashboardSmsPick(nav: (Screen) -> Unit) = PickNavClick(nav)()
