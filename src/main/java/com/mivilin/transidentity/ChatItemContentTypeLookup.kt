package com.mivilin.transidentity

import org.json.JSONObject

@Suppress("SpellCheckingInspection")
private class ChatItemContentTypeLookup(
    private val contentType: Function1<JSONObject, Nothing?>,
    private val items: List<JSONObject>
) : Function1<Int, Any?> {
    /**
     * Content type for row i; an index outside items throws.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
