/*
 * Renders the lazy-list entry at index i as a padded TxRow for its JSONObject, with a click
 * handler from nav and trailing actions that also receive a coroutine scope.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class DashboardTodoItem(
    private val items: List<Any?>,
    private val nav: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val tx = items[i] as JSONObject
        // The scope is remembered for this item's place in the composition and is cancelled when
        // the item leaves the composition.
        val coroutineScope = rememberCoroutineScope()
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp),
        ) {
            TxRow(
                tx = tx,
                onClick = DashboardRowClick(nav, tx),
                trailing =
                    DashboardTodoActions(nav, tx, coroutineScope),
            )
        }
    }
}
