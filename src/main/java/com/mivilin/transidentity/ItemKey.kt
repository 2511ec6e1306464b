package com.mivilin.transidentity

import org.json.JSONObject

/**
 * Lazy list keys must be unique; e.g. id "42" gives "b42".
 */
private val itemKey = { r: JSONObject -> "b" + r.getString("id") }
