/*
 * Icon slot for a navigation item that draws the given vector image with a null content
 * description, so it is treated as decorative.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class NavItemIcon(private val icon: ImageVector) {
  @Composable
  public fun BoxScope.invoke() {
    Icon(
          imageVector = icon,
          contentDescription = null,
        )
  }
}
