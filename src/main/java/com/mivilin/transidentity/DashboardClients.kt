package com.mivilin.transidentity

internal fun DashboardClients(nav: (Screen) -> Unit) = ClientsNavClick(nav)()
