/*
 * Scales a tab button's layer uniformly from an animated State value.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class TabButtonGraphicsLayer(
    private val scale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        // Reading the state inside the layer block updates only the layer, not the composition.
        layer.scaleX = scale.value
        layer.scaleY = scale.value
    }
}
