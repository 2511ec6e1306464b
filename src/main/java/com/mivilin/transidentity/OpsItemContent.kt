/*
 * Draws the header item of the operations list: a title, a hint line and a single-line search
 * field, all inside HeroBox. The field is controlled. It displays q and writes each edit to
 * OpsFilter.query, not to local state, so the on-screen text changes only when the caller rebuilds
 * this content with the new query. The clear button appears only while q is non-empty, and it
 * resets OpsFilter.query to an empty string.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * q is the search text captured when the item is built, and this class never changes it.
 */
class OpsItemContent(private val q: String) {
	@Composable
	fun LazyItemScope.Content() {
		HeroBox {
			Text(
				"Opérations",
				color = Color.White,
				fontSize = 22.sp,
				fontWeight = FontWeight.ExtraBold
			)
			Text(
				"Cherchez par numéro, montant, nom ou n° de transaction",
				color = Color.White.copy(alpha = 0.8f),
				fontSize = 12.sp
			)
			Spacer(Modifier.height(10.dp))
			OutlinedTextField(
				value = q, onValueChange = { OpsFilter.query = it },
				modifier = Modifier.fillMaxWidth(),
				placeholder = { Text("Rechercher une opération") },
				leadingIcon = { Icon(Icons.Default.Search, null) },
				trailingIcon = {
					if (q.isNotEmpty()) IconButton(onClick = { OpsFilter.query = "" }) {
						// This label is the only spoken description in the field, because the
						// search icon passes null.
						Icon(
							Icons.Default.Close, "Effacer"
						)
					}
				},
				singleLine = true,
				shape = RoundedCornerShape(16.dp),
				colors = OutlinedTextFieldDefaults.colors(
					focusedContainerColor = MaterialTheme.colorScheme.surface,
					unfocusedContainerColor = MaterialTheme.colorScheme.surface,
					focusedBorderColor = Color.Transparent,
					unfocusedBorderColor = Color.Transparent
				)
			)
			Spacer(Modifier.height(6.dp))
		}
	}
}
