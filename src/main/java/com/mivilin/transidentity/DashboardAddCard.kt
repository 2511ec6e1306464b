package com.mivilin.transidentity

/** La grande carte de l'accueil ouvre l'écran de dépôt. */
internal fun DashboardAddCard(nav: (Screen) -> Unit) = DashboardDepositClick(nav)()
