/*
 * Same as DashboardRegisterAction: a click callback that opens Register for the record's "id".
 */
package com.mivilin.transidentity

import org.json.JSONObject

internal class NestedDashboardRegisterAction(private val nav: (Screen) -> Unit, private val r: JSONObject) : () -> Unit {
	override fun invoke() {
		nav(Screen.Register(r.getString("id")))
	}
}
