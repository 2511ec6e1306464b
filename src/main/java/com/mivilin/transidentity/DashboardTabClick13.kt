package com.mivilin.transidentity

/** Appui sur une ligne : le même que pour « À enregistrer ». */
internal typealias DashboardTabClick13 = DashboardTabClick5
