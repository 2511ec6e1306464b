/*
 * Renders one row of a lazy client list: the client at the given position is looked up in the held
 * list and shown as an elevated clickable card, whose click passes that client to the navigation
 * callback.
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

/** Composable item slot for client rows. */
class ClientsItemContent(
    private val items: List<ClientAgg>,
    private val nav: (ClientAgg) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val agg = items[index]
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppCard(
                modifier = Modifier.padding(vertical = 4.dp),
                onClick = ClientCardClick(nav, agg),
                elevation = 14.dp,
            ) { ClientCardContent(agg) }
        }
    }
}
