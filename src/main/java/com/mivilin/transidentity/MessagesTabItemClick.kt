package com.mivilin.transidentity

import org.json.JSONObject

/**
 * Opens the group's thread; a group without a numeric "id" throws when clicked.
 */
internal class MessagesTabItemClick(
    private val nav: (Screen) -> Unit,
    private val g: JSONObject
) : () -> Unit {
    override fun invoke() {
        nav(Screen.Chat(g.getInt("id"), g.optString("name")))
    }
}
