/*
 * Wraps Navigation Compose's NavHost so that every change of destination uses the same fade. The
 * incoming screen fades in over 300 ms while the outgoing one fades out over the same 300 ms. The
 * caller's graph builder is passed through unchanged.
 */
package com.quanevel.animates

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost

/**
 * The app's NavHost: screens cross-fade over the theme's background.
 */
@Composable
fun AnimatedColorNavHost(nav: NavHostController, startDestination: String, builder: NavGraphBuilder.() -> Unit) {
    NavHost(
        navController = nav,
        startDestination = startDestination,
        enterTransition = { fadeIn(tween(300)) },
        exitTransition = { fadeOut(tween(300)) },
        builder = builder
    )
}
