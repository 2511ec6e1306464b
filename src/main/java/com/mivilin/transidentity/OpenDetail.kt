/*
 * Makes a click callback that opens the detail screen for the record's id.
 */
package com.mivilin.transidentity

import org.json.JSONObject

internal fun openDetail(nav: (Screen)->Unit, r: JSONObject): () -> Unit = { nav(Screen.Detail(r.getString("id"))) }
