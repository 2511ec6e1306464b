/*
 * Paints three faint decorative circles behind a hero box, each sized from the box width and
 * placed by fractions of its width and height.
 */
package com.mivilin.transidentity

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object HeroBoxDrawBehind : (DrawScope) -> Unit {
    override fun invoke(draw: DrawScope) {
        // On a 400×800 box this circle has radius 152 and centre (380, 80), so it spills past the
        // top-right corner.
        draw.drawCircle(
            Color.White.copy(alpha = 0.06f),
            radius = draw.size.width * 0.38f,
            center = Offset(draw.size.width * 0.95f, draw.size.height * 0.10f),
        )
        draw.drawCircle(
            Color.White.copy(alpha = 0.05f),
            radius = draw.size.width * 0.22f,
            center = Offset(draw.size.width * 0.05f, draw.size.height * 0.95f),
        )
        draw.drawCircle(
            Brand.gold.copy(alpha = 0.10f),
            radius = draw.size.width * 0.12f,
            center = Offset(draw.size.width * 0.72f, draw.size.height * 0.82f),
        )
    }
}
