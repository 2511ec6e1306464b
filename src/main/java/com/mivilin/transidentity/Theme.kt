/*
 * Builds the app's Material 3 theme by picking a dark or light color scheme from the system
 * setting, with brand slots taken from Brand and the rest from fixed colors. It then wraps the
 * given content in MaterialTheme together with a shared set of rounded-corner shapes.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TransTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on every recomposition, so a system mode switch rebuilds the
    // scheme; any color slot not listed here keeps the Material 3 default of darkColorScheme or
    // lightColorScheme.
    val scheme = if (isSystemInDarkTheme()) darkColorScheme(
        primary = Brand.g300, onPrimary = Color(0xFF00210F),
        primaryContainer = Color(0xFF0F3D2B), onPrimaryContainer = Color(0xFFBFF0D6),
        secondary = Brand.gold, onSecondary = Color(0xFF2B1D00),
        background = Color(0xFF0D1411), onBackground = Color(0xFFE3EBE6),
        surface = Color(0xFF151E1A), onSurface = Color(0xFFE3EBE6),
        surfaceVariant = Color(0xFF22302A), onSurfaceVariant = Color(0xFFB4C4BB),
        error = Color(0xFFFF8A80),
        errorContainer = Color(0xFF4A1A17), onErrorContainer = Color(0xFFFFDAD6),
        outline = Color(0xFF7B8B82), outlineVariant = Color(0xFF33443B)
    ) else lightColorScheme(
        primary = Brand.g700, onPrimary = Color.White,
        primaryContainer = Brand.g100, onPrimaryContainer = Color(0xFF00210F),
        secondary = Color(0xFF8A5A00), onSecondary = Color.White,
        background = Color(0xFFF2F6F3), onBackground = Color(0xFF14201A),
        surface = Color.White, onSurface = Color(0xFF14201A),
        surfaceVariant = Color(0xFFE5EDE8), onSurfaceVariant = Color(0xFF4A5A51),
        error = Brand.danger,
        errorContainer = Color(0xFFFDE7E5), onErrorContainer = Color(0xFF5A0E0A),
        outline = Color(0xFF7A8A81), outlineVariant = Color(0xFFD3DED7)
    )
    // Only small, medium and large corners are set (10, 14 and 20 dp); extraSmall, extraLarge and
    // typography keep the Material defaults.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(20.dp)
        ),
        content = content
    )
}
