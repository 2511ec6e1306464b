/*
 * Maps a list index to a content type by applying the given function to that item; an out-of-range
 * index throws.
 */
package com.mivilin.transidentity

import org.json.JSONObject

private class ChatItemContentTypeLookup(
    private val contentType: (JSONObject) -> Nothing?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
