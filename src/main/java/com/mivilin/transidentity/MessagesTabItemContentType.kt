/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists use.
 */
package com.mivilin.transidentity

internal class MessagesTabItemContentType(
    private val contentType: (org.json.JSONObject) -> Any?,
    private val items: List<org.json.JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
