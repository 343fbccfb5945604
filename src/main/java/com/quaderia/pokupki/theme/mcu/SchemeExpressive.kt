/*
 * Derives a light or dark color scheme from one source color. Five palettes share or offset its
 * hue with fixed or clamped chroma, and a sixth is a fixed error palette at hue 25. Each role
 * getter picks one tone from one palette based on isDark. The palettes are built once at
 * construction, while role colors are looked up again on every read.
 */
package com.quaderia.pokupki.theme.mcu

import kotlin.math.max

internal class SchemeExpressive(
    val sourceColorHct: Hct,
    val isDark: Boolean
) {
    /**
     * Source chroma is clamped into 36..52, so a muted source at 20 becomes 36 and a vivid one at
     * 70 becomes 52.
     */
    val primaryPalette = TonalPalette.fromHueAndChroma(
        hue = sourceColorHct.hue, 
        chroma = max(sourceColorHct.chroma, 36.0).coerceAtMost(52.0)
    )
    /**
     * Secondary and tertiary rotate the hue by 15 and 60 degrees, wrapped by sanitizeDegrees. For
     * example, a source hue of 330 gives 345 and 30.
     */
    val secondaryPalette = TonalPalette.fromHueAndChroma(
        hue = sanitizeDegrees(sourceColorHct.hue + 15.0), 
        chroma = 18.0
    )
    val tertiaryPalette = TonalPalette.fromHueAndChroma(
        hue = sanitizeDegrees(sourceColorHct.hue + 60.0), 
        chroma = 28.0
    )
    val neutralPalette = TonalPalette.fromHueAndChroma(
        hue = sourceColorHct.hue, 
        chroma = 4.5
    )
    val neutralVariantPalette = TonalPalette.fromHueAndChroma(
        hue = sourceColorHct.hue, 
        chroma = 8.0
    )
    val errorPalette = TonalPalette.fromHueAndChroma(hue = 25.0, chroma = 84.0)

    companion object {
        // Kotlin % keeps the sign of the dividend, so -15 stays -15 and needs the +360 to become
        // 345.
        fun sanitizeDegrees(degrees: Double): Double {
            var d = degrees % 360.0
            if (d < 0) d += 360.0
            return d
        }
    }

    /**
     * Accent roles mirror across modes: dark uses tone 80 on 20 where light uses 40 on 100,
     * keeping foreground and background at opposite ends of the tone scale.
     */
    val primary: Int get() = primaryPalette.tone(if (isDark) 80 else 40)
    val onPrimary: Int get() = primaryPalette.tone(if (isDark) 20 else 100)
    val primaryContainer: Int get() = primaryPalette.tone(if (isDark) 30 else 90)
    val onPrimaryContainer: Int get() = primaryPalette.tone(if (isDark) 90 else 10)
    val inversePrimary: Int get() = primaryPalette.tone(if (isDark) 40 else 80)

    val secondary: Int get() = secondaryPalette.tone(if (isDark) 80 else 40)
    val onSecondary: Int get() = secondaryPalette.tone(if (isDark) 20 else 100)
    val secondaryContainer: Int get() = secondaryPalette.tone(if (isDark) 30 else 90)
    val onSecondaryContainer: Int get() = secondaryPalette.tone(if (isDark) 90 else 10)

    val tertiary: Int get() = tertiaryPalette.tone(if (isDark) 80 else 40)
    val onTertiary: Int get() = tertiaryPalette.tone(if (isDark) 20 else 100)
    val tertiaryContainer: Int get() = tertiaryPalette.tone(if (isDark) 30 else 90)
    val onTertiaryContainer: Int get() = tertiaryPalette.tone(if (isDark) 90 else 10)

    /**
     * In light mode the surface containers step down from 100 to 90 as they rise, while in dark
     * mode they step up from 4 to 22.
     */
    val surface: Int get() = neutralPalette.tone(if (isDark) 6 else 98)
    val surfaceDim: Int get() = neutralPalette.tone(if (isDark) 6 else 87)
    val surfaceBright: Int get() = neutralPalette.tone(if (isDark) 24 else 98)
    val surfaceContainerLowest: Int get() = neutralPalette.tone(if (isDark) 4 else 100)
    val surfaceContainerLow: Int get() = neutralPalette.tone(if (isDark) 10 else 96)
    val surfaceContainer: Int get() = neutralPalette.tone(if (isDark) 12 else 94)
    val surfaceContainerHigh: Int get() = neutralPalette.tone(if (isDark) 17 else 92)
    val surfaceContainerHighest: Int get() = neutralPalette.tone(if (isDark) 22 else 90)
    val onSurface: Int get() = neutralPalette.tone(if (isDark) 90 else 10)
    val onSurfaceVariant: Int get() = neutralVariantPalette.tone(if (isDark) 80 else 30)
    val outline: Int get() = neutralVariantPalette.tone(if (isDark) 60 else 50)
    val outlineVariant: Int get() = neutralVariantPalette.tone(if (isDark) 30 else 80)
    val inverseSurface: Int get() = neutralPalette.tone(if (isDark) 90 else 20)
    val inverseOnSurface: Int get() = neutralPalette.tone(if (isDark) 20 else 95)

    val error: Int get() = errorPalette.tone(if (isDark) 80 else 40)
    val onError: Int get() = errorPalette.tone(if (isDark) 20 else 100)
    val errorContainer: Int get() = errorPalette.tone(if (isDark) 30 else 90)
    val onErrorContainer: Int get() = errorPalette.tone(if (isDark) 90 else 10)
}
