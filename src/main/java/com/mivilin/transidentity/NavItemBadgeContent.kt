/*
 * Badge slot for a navigation item that draws a Material3 badge with the given integer count as
 * its text.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NavItemBadgeContent(private val badge: Int) {
  @Composable
  public fun BoxScope.invoke() {
    Badge {
        Text(
          text = badge.toString(),
        )
      }
  }
}
