package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

/** En-tête vert des onglets, arrondi en bas, avec les cercles décoratifs de HeroBoxDrawBehind. */
@Composable
fun HeroBox(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(Brush.linearGradient(listOf(Brand.g900, Brand.g700, Brand.g500)))
            .drawBehind(HeroBoxDrawBehind)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        content = content,
    )
}
