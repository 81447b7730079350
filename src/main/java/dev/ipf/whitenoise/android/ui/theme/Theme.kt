/*
 * Chooses the Material colour scheme from the theme mode. The AMOLED variant is the dark scheme
 * with black backgrounds and surfaces. A composition local tells the content whether that variant
 * is active, so bubbles can switch from fills to outlines.
 */
package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import dev.ipf.whitenoise.android.state.ThemeMode

/** True inside an AMOLED theme (dark with black surfaces). */
private val LocalAmoledSurface = staticCompositionLocalOf { false }

/**
 * Only background, surface and the three lowest surface containers are forced to black. Every
 * other role keeps its default dark value.
 */
private val AmoledColors = darkColorScheme(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainer = Color.Black,
    surfaceContainerLow = Color.Black,
    surfaceContainerLowest = Color.Black,
)

@Composable
fun WhiteNoiseTheme(themeMode: ThemeMode = ThemeMode.System, content: @Composable () -> Unit) {
    val colors = when (themeMode) {
        ThemeMode.Light -> lightColorScheme()
        ThemeMode.Dark -> darkColorScheme()
        ThemeMode.Amoled -> AmoledColors
        ThemeMode.System -> if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
    }
    // The local is provided around MaterialTheme, so everything in content can read both. Because
    // the local is static, a change of mode recomposes the whole subtree.
    CompositionLocalProvider(LocalAmoledSurface provides (themeMode == ThemeMode.Amoled)) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

@Composable
fun isAmoledSurfaceTheme(): Boolean = LocalAmoledSurface.current

/**
 * On black surfaces bubbles are outlined instead of filled: the accent that tells own messages
 * ([mine]) from others'. Null outside the AMOLED theme.
 */
@Composable
fun amoledDirectionalAccentColor(mine: Boolean): Color? = when {
    // The theme check comes first, so outside AMOLED the result is null for both own and others'
    // messages.
    !isAmoledSurfaceTheme() -> null
    mine -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.tertiary
}
