/*
 * Maps a list index to the key computed for that item; an out-of-range index throws.
 */
package com.mivilin.transidentity

import org.json.JSONObject

private class ChatItemKeyLookup(
    private val key: (JSONObject) -> Long,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
