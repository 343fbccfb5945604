/*
 * Holds every user setting as one immutable value whose defaults apply to any field not given, and
 * draws theme, palette and wallpaper mode from the enums in this package.
 */
package com.quaderia.pokupki.data.preferences

/**
 * As a data class, a single setting is changed with copy(), which keeps every other field as it
 * was.
 */
data class AppSettings(
    val theme: AppTheme = AppTheme.SYSTEM,
    val palette: AppPalette = AppPalette.CORAL,
    val showCompleted: Boolean = true,
    val confirmDelete: Boolean = true,
    val vibrateOnCheck: Boolean = true,
    val rememberLastQuantity: Boolean = true,
    val rememberLastCategory: Boolean = true,
    val groupByCategory: Boolean = false,
    val lastQuantity: Int = 1,
    val lastCategory: String = "Продукты",
    val lastCategoryId: Long = 1L,
    val activeListId: Long? = null,
    val wallpaperMode: WallpaperMode = WallpaperMode.NONE,
    val wallpaperPath: String? = null,
    val wallpaperSeedColor: Int? = null,
    val wallpaperLuminance: Float = 0.5f,
    val wallpaperScrimAlpha: Float = 0.82f,
)
