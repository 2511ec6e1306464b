/*
 * Renders the section title with the pending count, e.g. three records give "À enregistrer (3)".
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun DashboardTodoTitle(todo: List<JSONObject>) {
	SectionTitle("À enregistrer (${todo.size})", Modifier.padding(horizontal = 16.dp))
}
