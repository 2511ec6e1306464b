/*
 * Maps a list index to that item's key through the supplied key function.
 */
package com.mivilin.transidentity

internal class MessagesTabItemKey(
    private val key: (org.json.JSONObject) -> Any?,
    private val items: List<org.json.JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
