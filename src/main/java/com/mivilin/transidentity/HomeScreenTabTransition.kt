/*
 * Builds the tab-switch animation. The new tab fades in over 220 ms while sliding up over 260 ms
 * from a start offset of height / 30. The old tab fades out in 120 ms, so it is gone well before
 * the new one settles.
 */
package com.mivilin.transidentity

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object HomeScreenTabTransition : (androidx.compose.animation.AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(
        animatedContent: androidx.compose.animation.AnimatedContentTransitionScope<Int>,
    ): ContentTransform = (
        fadeIn(tween(220)) + slideInVertically(tween(260), initialOffsetY = HomeScreenSlideStep)
    ).togetherWith(fadeOut(tween(120)))
}
