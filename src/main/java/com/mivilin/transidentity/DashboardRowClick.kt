package com.mivilin.transidentity

import org.json.JSONObject

/** Appui sur une ligne : ouvre l'opération par le nav de sa liste. */
internal class DashboardRowClick(private val nav: (JSONObject) -> Unit, private val tx: JSONObject) : () -> Unit {
    override fun invoke() = nav(tx)
}
