/*
 * Shows a padded section heading for records waiting to be sent, with their count in the title,
 * e.g. five records give "(5)".
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable internal fun LazyItemScope.WaitingSectionTitle(waiting: List<JSONObject>) { SectionTitle("En attente d'envoi (${waiting.size})", Modifier.padding(horizontal = 16.dp)) }
