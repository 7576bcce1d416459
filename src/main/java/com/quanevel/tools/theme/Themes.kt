/*
 * Defines the app's color palette and builds four Material 3 color schemes from it: a light and
 * dark pair in blue and sage green, and a light and dark pair in burgundy and terracotta. Named
 * colors are shared across schemes, while some roles use inline colors that appear only once. Any
 * role not set here keeps the default that lightColorScheme or darkColorScheme supplies.
 */
package com.quanevel.tools.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The base blue is the light scheme's primary. The Light variant is both the light scheme's
 * container and the dark scheme's primary. The Dark variant is the dark scheme's container.
 */
val SoftBlue = Color(0xFF2C3E6B)
val SoftBlueLight = Color(0xFFB7CCE8)
val SoftBlueDark = Color(0xFF1E2F50)

/**
 * The sage trio fills the secondary roles, split between light and dark in the same way as the
 * blue trio.
 */
val SageGreen = Color(0xFF6B8E74)
val SageGreenLight = Color(0xFFAED3B0)
val SageGreenDark = Color(0xFF4A6A50)

/**
 * Error colors: the plain coral is used in the light scheme and the darker shade in the dark one.
 */
val CoralAccent = Color(0xFFD97B66)
val CoralAccentDark = Color(0xFFB55A49)

/**
 * Neutral backgrounds and surfaces, used only by the blue and sage schemes.
 */
val BackgroundLight = Color(0xFFF5F6FA)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFE9E9EC)

val BackgroundDark = Color(0xFF1A1C20)
val SurfaceDark = Color(0xFF1B1B1E)
val SurfaceVariantDark = Color(0xFF2A2A2E)

/**
 * Warm palette, used only by the two custom schemes.
 */
val TerraCotta = Color(0xFFC06C4D)
val TerraCottaLight = Color(0xFFFFDBCC)
val DeepBurgundy = Color(0xFF5D121F)
val DeepBurgundyLight = Color(0xFF8E3F4B)
val WarmSandBackground = Color(0xFFFFFBFA)
val WarmSandSurface = Color(0xFFF5EBE9)
val WarmDarkBackground = Color(0xFF201A19)
val WarmDarkSurface = Color(0xFF2C2221)

/**
 * Each filled role is paired with an on-color that contrasts with it, for example white text over
 * SoftBlue.
 */
val LightColors = lightColorScheme(
    primary = SoftBlue,
    onPrimary = Color.White,
    primaryContainer = SoftBlueLight,
    onPrimaryContainer = Color(0xFF0D1F38),

    secondary = SageGreen,
    onSecondary = Color.White,
    secondaryContainer = SageGreenLight,
    onSecondaryContainer = Color(0xFF1E3925),

    surface = SurfaceLight,
    onSurface = Color(0xFF1C1C1E),
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = Color(0xFF3C3C3C),

    background = BackgroundLight,
    onBackground = Color(0xFF1C1C1E),

    error = CoralAccent,
    onError = Color.White
)

/**
 * Inverts the light tones: the Light variants become primary and secondary and the Dark variants
 * become containers, so text roles switch to pale colors.
 */
val DarkColors = darkColorScheme(
    primary = SoftBlueLight,
    onPrimary = Color(0xFF101820),
    primaryContainer = SoftBlueDark,
    onPrimaryContainer = Color(0xFFD6E4F7),

    secondary = SageGreenLight,
    onSecondary = Color(0xFF0E1A10),
    secondaryContainer = SageGreenDark,
    onSecondaryContainer = Color(0xFFCCEECF),

    surface = SurfaceDark,
    onSurface = Color(0xFFE0E0E0),
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = Color(0xFFCCCCCC),

    background = BackgroundDark,
    onBackground = Color(0xFFEAEAEA),

    error = CoralAccentDark,
    onError = Color.White
)

/**
 * Unlike the blue and sage pair, both custom schemes also set outline.
 */
val CustomLightColors = lightColorScheme(
    primary = DeepBurgundy,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDADA),
    onPrimaryContainer = Color(0xFF40000A),

    secondary = TerraCotta,
    onSecondary = Color.White,
    secondaryContainer = TerraCottaLight,
    onSecondaryContainer = Color(0xFF2C160E),

    surface = WarmSandSurface,
    onSurface = Color(0xFF201A19),
    surfaceVariant = Color(0xFFF4DDDB),
    onSurfaceVariant = Color(0xFF3D2D2B),

    background = WarmSandBackground,
    onBackground = Color(0xFF201A19),

    error = Color(0xFFBA1A1A),
    onError = Color.White,

    outline = Color(0xFF857371)
)

/**
 * TerraCotta moves from secondary in the light scheme to primaryContainer here, and burgundy takes
 * over secondary in its lighter shade.
 */
val CustomDarkColors = darkColorScheme(
    primary = Color(0xFFFFB59B),
    onPrimary = Color(0xFF5E1600),
    primaryContainer = TerraCotta,
    onPrimaryContainer = Color.White,

    secondary = DeepBurgundyLight,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF5A1020),
    onSecondaryContainer = Color(0xFFFFDADA),

    surface = WarmDarkSurface,
    onSurface = Color(0xFFEDE0DE),
    surfaceVariant = Color(0xFF524341),
    onSurfaceVariant = Color(0xFFE8D0CD),

    background = WarmDarkBackground,
    onBackground = Color(0xFFEDE0DE),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),

    outline = Color(0xFFA08C8A)
)
