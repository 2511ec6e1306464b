package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Carte de base des écrans : pleine largeur, coins arrondis du thème. Callers name the colour
 * either color or containerColor, and the inner padding either padding or contentPadding. With an
 * onClick the whole card is clickable.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color = MaterialTheme.colorScheme.surface,
    containerColor: Color = color,
    padding: Dp = 16.dp,
    contentPadding: Dp = padding,
    elevation: Dp = 1.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = CardDefaults.cardColors(containerColor = containerColor)
    val shadow = CardDefaults.cardElevation(defaultElevation = elevation)
    if (onClick != null) {
        Card(onClick, modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, colors = colors, elevation = shadow) {
            Column(Modifier.padding(contentPadding), content = content)
        }
    } else {
        Card(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, colors = colors, elevation = shadow) {
            Column(Modifier.padding(contentPadding), content = content)
        }
    }
}
