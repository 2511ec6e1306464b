package com.mivilin.transidentity

import androidx.compose.runtime.mutableIntStateOf

/**
 * « Bus » minimal : un compteur observable, incrémenté par [bump].
 */
object Bus {
    val tick = mutableIntStateOf(0)
    fun bump() {
        // Each bump changes the value, so Compose readers of tick recompose. The count wraps past
        // Int.MAX_VALUE.
        tick.intValue++
    }
}
