/*
 * Shows the secret centred in bold monospace, split into groups of four, or an ellipsis while the
 * state is still null.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.SecretDisplay(secret: MutableState<String?>) {
    val s = secret.value
    // Chunks of four are joined by spaces, so "ABCDEFGHIJ" becomes "ABCD EFGH IJ" and a short last
    // chunk stays as it is.
    Text(if (s == null) "…" else s.chunked(4).joinToString(" "), modifier = Modifier.fillMaxWidth(), fontSize = 20.sp,
        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
}
