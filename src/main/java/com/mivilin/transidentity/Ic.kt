package com.mivilin.transidentity

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icônes de l'application. Only the core Material set is bundled, so each name maps to the closest
 * core icon (e.g. the sync arrows stand in for the cloud).
 */
object Ic {
    val cloud: ImageVector = Icons.Default.Refresh
    val alert: ImageVector = Icons.Default.Warning
    val arrowDown: ImageVector = Icons.Default.KeyboardArrowDown
    val arrowUp: ImageVector = Icons.Default.KeyboardArrowUp
    val check: ImageVector = Icons.Default.CheckCircle
    val flash: ImageVector = Icons.Default.Star
    val help: ImageVector = Icons.Default.Info
    val scan: ImageVector = Icons.Default.Search
    val shield: ImageVector = Icons.Default.Lock
    val sms: ImageVector = Icons.Default.Email
    val volume: ImageVector = Icons.Default.PlayArrow
    val wallet: ImageVector = Icons.Default.ShoppingCart
}
