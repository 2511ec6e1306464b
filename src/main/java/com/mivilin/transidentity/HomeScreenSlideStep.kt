/*
 * Uses integer division, so a 1200 px height gives 40 and any height under 30 gives 0.
 */
package com.mivilin.transidentity

internal object HomeScreenSlideStep : (Int) -> Int {
    override fun invoke(heightPx: Int): Int = heightPx / 30
}
