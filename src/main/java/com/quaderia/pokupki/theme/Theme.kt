package com.quaderia.pokupki.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.quaderia.pokupki.data.preferences.AppPalette
import com.quaderia.pokupki.data.preferences.AppTheme
import com.quaderia.pokupki.data.preferences.WallpaperMode
import com.quaderia.pokupki.theme.mcu.Hct
import com.quaderia.pokupki.theme.mcu.SchemeExpressive

/**
 * The app's Material 3 theme. The scheme grows from one seed: the wallpaper's color when the
 * palette follows the wallpaper and one is stored, else the palette's own color.
 */
@Composable
fun PokupkiTheme(
    appTheme: AppTheme = AppTheme.SYSTEM,
    palette: AppPalette = AppPalette.CORAL,
    wallpaperMode: WallpaperMode = WallpaperMode.NONE,
    wallpaperSeedColor: Int? = null,
    content: @Composable () -> Unit
) {
    val darkTheme = when (appTheme) {
        AppTheme.SYSTEM -> isSystemInDarkTheme()
        AppTheme.LIGHT -> false
        AppTheme.DARK -> true
    }
    val followsWallpaper = palette == AppPalette.FROM_WALLPAPER || wallpaperMode == WallpaperMode.ADAPTIVE
    val seed = when {
        followsWallpaper && wallpaperSeedColor != null -> wallpaperSeedColor
        palette == AppPalette.FROM_WALLPAPER -> AppPalette.CORAL.primaryColorHex.toInt()
        else -> palette.primaryColorHex.toInt()
    }
    val colorScheme = remember(seed, darkTheme) { colorSchemeFromSeed(seed, darkTheme) }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

internal fun colorSchemeFromSeed(seed: Int, dark: Boolean): ColorScheme {
    val s = SchemeExpressive(Hct.fromInt(seed), dark)
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    return scheme.copy(
        primary = Color(s.primary),
        onPrimary = Color(s.onPrimary),
        primaryContainer = Color(s.primaryContainer),
        onPrimaryContainer = Color(s.onPrimaryContainer),
        inversePrimary = Color(s.inversePrimary),
        secondary = Color(s.secondary),
        onSecondary = Color(s.onSecondary),
        secondaryContainer = Color(s.secondaryContainer),
        onSecondaryContainer = Color(s.onSecondaryContainer),
        tertiary = Color(s.tertiary),
        onTertiary = Color(s.onTertiary),
        tertiaryContainer = Color(s.tertiaryContainer),
        onTertiaryContainer = Color(s.onTertiaryContainer),
        background = Color(s.surface),
        onBackground = Color(s.onSurface),
        surface = Color(s.surface),
        onSurface = Color(s.onSurface),
        surfaceVariant = Color(s.surfaceContainerHighest),
        onSurfaceVariant = Color(s.onSurfaceVariant),
        surfaceTint = Color(s.primary),
        inverseSurface = Color(s.inverseSurface),
        inverseOnSurface = Color(s.inverseOnSurface),
        error = Color(s.error),
        onError = Color(s.onError),
        errorContainer = Color(s.errorContainer),
        onErrorContainer = Color(s.onErrorContainer),
        outline = Color(s.outline),
        outlineVariant = Color(s.outlineVariant),
        surfaceBright = Color(s.surfaceBright),
        surfaceDim = Color(s.surfaceDim),
        surfaceContainer = Color(s.surfaceContainer),
        surfaceContainerHigh = Color(s.surfaceContainerHigh),
        surfaceContainerHighest = Color(s.surfaceContainerHighest),
        surfaceContainerLow = Color(s.surfaceContainerLow),
        surfaceContainerLowest = Color(s.surfaceContainerLowest)
    )
}
