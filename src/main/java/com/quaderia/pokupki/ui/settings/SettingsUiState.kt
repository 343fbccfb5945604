/*
 * Bundles app settings, completed and total counts, categories and a wallpaper-analysis flag, each
 * defaulted so the state can be built without arguments.
 */
package com.quaderia.pokupki.ui.settings

import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.preferences.AppSettings

data class SettingsUiState(
    val settings: AppSettings = AppSettings(),
    val completedCount: Int = 0,
    val totalCount: Int = 0,
    val categories: List<Category> = emptyList(),
    val isWallpaperAnalyzing: Boolean = false
)
