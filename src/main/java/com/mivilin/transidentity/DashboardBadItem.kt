/*
 * Renders the lazy-list entry at index i as a TxRow, animated and padded on both sides, whose
 * click handler wraps nav with that transaction.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class DashboardBadItem(
    private val items: List<Any?>,
    private val nav: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be a JSONObject, because a null or any other type makes this cast
        // throw.
        val tx = items[i] as JSONObject
        Column(modifier = with(scope) { Modifier.animateItem() }
            .padding(horizontal = 16.dp)) {
            TxRow(tx = tx, onClick =
                DashboardRowClick(nav, tx))
        }
    }
}
