/*
 * Draws one chat row by passing the JSON item at index i to Bubble; i must lie within items.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun LazyItemScope.ChatItemRow(i: Int, items: List<JSONObject>) { Bubble(items[i]) }
