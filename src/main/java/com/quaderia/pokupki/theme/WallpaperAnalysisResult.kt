package com.quaderia.pokupki.theme

/**
 * What WallpaperColorExtractor finds in an image: the seed color, the average L* as 0..1 and the
 * strength of the hue-tinted scrim drawn over the wallpaper.
 */
data class WallpaperAnalysisResult(
    val sourceColorArgb: Int,
    val luminanceStrength: Float,
    val hueShiftStrength: Float
)
