/*
 * Renders one row of a lazy list: it fetches the JSON object at the given index, reads its
 * optional last object and unread count, and passes them, along with a click callback, to a padded
 * AppCard.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MessagesTabItemContent(
    private val items: List<org.json.JSONObject>,
    private val nav: (Screen) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // optJSONObject gives null and optInt gives 0 when the field is absent or has another
        // type.
        val last = g.optJSONObject("last")
        val unread = g.optInt("unread")
        Column(
            Modifier.padding(horizontal = 16.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            AppCard(
                Modifier.padding(vertical = 4.dp),
                MessagesTabItemClick(nav, g),
                contentPadding = 14.dp,
                content = MessagesTabCardContent(g, last, unread)
            )
        }
    }
}
