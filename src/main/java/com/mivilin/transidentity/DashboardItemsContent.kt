/*
 * Renders one dashboard list row. invoke reads the JSON record at the given index and draws it
 * through TxRow inside a padded, animated column. A tap on the row passes a detail screen for that
 * record's id to the nav callback.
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

import org.json.JSONObject

internal class DashboardItemsContent(
    private val items: List<JSONObject>,
    private val nav: (Screen) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws before anything is drawn.
        val r = items[index]
        // animateItem is only available on LazyItemScope, so the column is built inside the passed
        // scope.
        with(scope) {
                                    Column(
                                        Modifier
                                            .animateItem()
                                            .padding(horizontal = 16.dp, vertical = 0.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start,
                                    ) {
                                        TxRow(r) {
                                            // optString gives an empty value for a missing id
                                            // instead of throwing, so the tap still navigates.
                                            nav(Screen.Detail(r.optString("id")))
                                        }
                                    }
                                }
    }
}
