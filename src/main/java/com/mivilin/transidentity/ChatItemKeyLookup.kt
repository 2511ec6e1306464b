package com.mivilin.transidentity

import org.json.JSONObject

@Suppress("SpellCheckingInspection")
private class ChatItemKeyLookup(
    private val key: Function1<JSONObject, Long>,
    private val items: List<JSONObject>
) : Function1<Int, Any?> {
    /**
     * Key for row i; an index outside items throws.
     */
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
