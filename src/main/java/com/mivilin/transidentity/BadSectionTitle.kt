/*
 * Shows a padded section heading for records that need correcting, with their count in the title,
 * e.g. three records give "(3)".
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable internal fun LazyItemScope.BadSectionTitle(bad: List<JSONObject>) { SectionTitle("À corriger (${bad.size})", Modifier.padding(horizontal = 16.dp)) }
