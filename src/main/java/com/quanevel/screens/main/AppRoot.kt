/*
 * Picks a Material color scheme and an optional full-screen background image from two settings
 * flows, then hosts the app's navigation inside that theme. Until the flows emit, darkTheme uses
 * initialTheme and customTheme uses false, so the first frame always shows a standard scheme. The
 * image is drawn first inside the Box, so AppNavHost is painted on top of it, over the scheme's
 * background color.
 */
package com.quanevel.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.quanevel.R
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.theme.CustomDarkColors
import com.quanevel.tools.theme.CustomLightColors
import com.quanevel.tools.theme.DarkColors
import com.quanevel.tools.theme.LightColors

@Composable
fun AppRoot(
    vm: GameViewModel,
    settings: SettingsDataStore,
    initialTheme: Boolean,
    deepLinkRoom: MutableState<String?>
) {
    // The first composition uses the caller's initialTheme until the stored darkTheme value
    // arrives, then recomposes whenever it changes.
    val darkTheme by settings.darkTheme.collectAsState(initial = initialTheme)
    val isCustomTheme by settings.customTheme.collectAsState(initial = false)

    // The two flags give four cases. For example, customTheme false with darkTheme true selects
    // DarkColors, and both true select CustomDarkColors.
    val colors = when {
        isCustomTheme && darkTheme -> CustomDarkColors
        isCustomTheme && !darkTheme -> CustomLightColors
        darkTheme -> DarkColors
        else -> LightColors
    }

    // Only the custom themes have an image. Standard themes give null, so the Image below is
    // skipped and only the scheme's background color shows.
    val backgroundRes = when {
        isCustomTheme && darkTheme -> R.drawable.black_background
        isCustomTheme && !darkTheme -> R.drawable.light_background
        else -> null
    }

    MaterialTheme(colorScheme = colors) {
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // Crop scales the image to cover the whole Box while keeping its aspect ratio and
            // trims any overflow. A null contentDescription leaves it out of accessibility
            // services.
            backgroundRes?.let { resId ->
                Image(
                    painter = painterResource(id = resId),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            AppNavHost(
                vm = vm,
                settings = settings,
                deepLinkRoom = deepLinkRoom
            )
        }
    }
}
