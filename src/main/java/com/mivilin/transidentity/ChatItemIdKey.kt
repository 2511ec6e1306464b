/*
 * Uses each item's "id" as a Long key, with 0 when it is missing or not numeric.
 */
package com.mivilin.transidentity

import org.json.JSONObject

private class ChatItemIdKey : (JSONObject) -> Long { override fun invoke(it: JSONObject): Long = it.optLong("id") }
