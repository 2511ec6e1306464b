/*
 * Maps a JSON record to its "id" string, throwing JSONException if missing.
 */
package com.mivilin.transidentity

import org.json.JSONObject

internal object DashboardTabIdOf : (JSONObject) -> String {
	override fun invoke(json: JSONObject): String = json.getString("id")
}
