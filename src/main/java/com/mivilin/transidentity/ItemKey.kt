/*
 * Keys a record by "b" plus its id, e.g. "7" gives "b7".
 */
package com.mivilin.transidentity

import org.json.JSONObject

internal val itemKey = { r: JSONObject -> "b" + r.getString("id") }
