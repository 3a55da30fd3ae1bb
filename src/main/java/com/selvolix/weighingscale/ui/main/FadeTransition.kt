/*
 * Stateless transition for AnimatedContent over SideNavItem that cross-fades the old and new
 * content.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import com.selvolix.weighingscale.ui.components.SideNavItem

internal object FadeTransition : (AnimatedContentTransitionScope<SideNavItem>) -> ContentTransform {
    /**
     * The scope is unused, so every navigation change gets the same default fade.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<SideNavItem>): ContentTransform =
        fadeIn() togetherWith fadeOut()
}
