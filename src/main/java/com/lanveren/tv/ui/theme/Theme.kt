/*
 * Defines the app's fixed palette as one object of Color constants and wraps content in a Material
 * 3 dark colour scheme built from those constants. Composables can read either the scheme's roles
 * or the palette entries directly. Both come from the same values, so changing a constant here
 * changes every role mapped to it.
 */
package com.lanveren.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The app palette; film, night, sky, violet and white match res/values/colors.xml. */
object Buno {
    val film = Color(0xFFE8A33D)
    val night = Color(0xFF0B0E17)
    val sky = Color(0xFF4FA3F7)
    val violet = Color(0xFF7B61FF)
    val white = Color(0xFFFFFFFF)

    // Surfaces and lines above night.
    val panel = Color(0xFF151A26)
    val panel2 = Color(0xFF1F2536)
    val line = Color(0xFF30384C)

    // Text, from strongest to weakest; ink is the dark text on film.
    val snow = Color(0xFFF3F5FA)
    val mist = Color(0xFFBAC1CF)
    val fog = Color(0xFFA0A8B8)
    val haze = Color(0xFF8C95A8)
    val inkLow = Color(0xFF7F889B)
    val ink = Color(0xFF1A1206)

    // States.
    val gold = Color(0xFFF5D76E)
    val mint = Color(0xFF3DD68C)
    val orange = Color(0xFFFF7A45)
    val live = Color(0xFFE5484D)

    /**
     * The gradient passes through film, orange and violet in that order; with no start or end
     * given, linearGradient spans the drawn bounds from top-left to bottom-right.
     */
    val brand = Brush.linearGradient(listOf(film, orange, violet))
}

/**
 * Only a dark scheme is built, whatever the system setting is. Roles not listed keep
 * darkColorScheme's defaults, and error reuses the live colour.
 */
@Composable
fun BunoTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = Buno.film, onPrimary = Buno.ink,
        secondary = Buno.violet, onSecondary = Buno.white,
        tertiary = Buno.sky,
        background = Buno.night, onBackground = Buno.snow,
        surface = Buno.panel, onSurface = Buno.snow,
        surfaceVariant = Buno.panel2, onSurfaceVariant = Buno.mist,
        secondaryContainer = Buno.panel2, onSecondaryContainer = Buno.snow,
        outline = Buno.line, error = Buno.live,
    ),
    content = content,
)
