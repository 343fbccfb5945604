/*
 * Backs the settings screen. It merges stored settings, the shopping items, the categories and a
 * wallpaper-analysis flag into one state stream, and hands each user action to a repository in a
 * coroutine on viewModelScope. A picked wallpaper is copied by the photo storage manager, its
 * colours are analysed, and the result is saved in adaptive mode while the flag is raised. The
 * factory builds the view model from the application singleton's dependencies.
 */
package com.quaderia.pokupki.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.preferences.AppPalette
import com.quaderia.pokupki.data.preferences.AppTheme
import com.quaderia.pokupki.data.preferences.SettingsRepository
import com.quaderia.pokupki.data.preferences.WallpaperMode
import com.quaderia.pokupki.data.repository.ShoppingRepository
import com.quaderia.pokupki.theme.WallpaperColorExtractor
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val shoppingRepository: ShoppingRepository,
    private val photoStorageManager: PhotoStorageManager
) : ViewModel() {

    /**
     * This is true only while onWallpaperPicked is running. Because it feeds uiState, the screen
     * can show progress during the analysis.
     */
    private val _isAnalyzing = MutableStateFlow(false)

    /**
     * The state is rebuilt whenever any of the four sources emits. With 5 items, 2 of them
     * completed, completedCount is 2 and totalCount is 5. Upstream collection stops 5 seconds
     * after the last subscriber leaves, so a brief gap such as a rotation does not restart it.
     * Until the first combined value arrives, a default SettingsUiState is shown.
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        settingsRepository.settings,
        shoppingRepository.shoppingItems,
        shoppingRepository.categories,
        _isAnalyzing
    ) { settings, items, categories, analyzing ->
        SettingsUiState(
            settings = settings,
            completedCount = items.count { it.isCompleted },
            totalCount = items.size,
            categories = categories,
            isWallpaperAnalyzing = analyzing
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = SettingsUiState()
    )

    /**
     * This setter and the ones below launch the write and return at once. The new value reaches
     * the screen through the settings flow in uiState, not through a return value.
     */
    fun setTheme(theme: AppTheme) {
        viewModelScope.launch {
            settingsRepository.setTheme(theme)
        }
    }

    fun setPalette(palette: AppPalette) {
        viewModelScope.launch {
            settingsRepository.setPalette(palette)
        }
    }

    fun setShowCompleted(value: Boolean) {
        viewModelScope.launch {
            settingsRepository.setShowCompleted(value)
        }
    }

    fun setGroupByCategory(value: Boolean) {
        viewModelScope.launch {
            settingsRepository.setGroupByCategory(value)
        }
    }

    fun setConfirmDelete(value: Boolean) {
        viewModelScope.launch {
            settingsRepository.setConfirmDelete(value)
        }
    }

    fun setVibrateOnCheck(value: Boolean) {
        viewModelScope.launch {
            settingsRepository.setVibrateOnCheck(value)
        }
    }

    fun setRememberLastQuantity(value: Boolean) {
        viewModelScope.launch {
            settingsRepository.setRememberLastQuantity(value)
        }
    }

    fun setRememberLastCategory(value: Boolean) {
        viewModelScope.launch {
            settingsRepository.setRememberLastCategory(value)
        }
    }

    fun addCategory(name: String, icon: String) {
        viewModelScope.launch {
            // The next order is read from the current uiState snapshot. For existing orders 1, 2
            // and 5 the new category gets 6. If the snapshot holds no categories, maxOfOrNull
            // gives null and the order becomes 1. Only the name is trimmed; the icon is stored as
            // given.
            val currentMaxOrder = uiState.value.categories.maxOfOrNull { it.sortOrder } ?: 0
            shoppingRepository.saveCategory(
                Category(
                    name = name.trim(),
                    icon = icon,
                    sortOrder = currentMaxOrder + 1,
                    isDefault = false
                )
            )
        }
    }

    fun updateCategory(category: Category) {
        viewModelScope.launch {
            // The category is saved as passed, with no trimming or reordering.
            shoppingRepository.saveCategory(category)
        }
    }

    fun deleteCategory(categoryId: Long, replacementCategoryId: Long) {
        viewModelScope.launch {
            // Both ids go to the repository together, and any handling of items in the removed
            // category is left to it.
            shoppingRepository.deleteCategory(categoryId, replacementCategoryId)
        }
    }

    /**
     * Unlike the launch-based methods, this one suspends in the caller's coroutine, so it must be
     * called from one.
     */
    suspend fun getItemCountByCategory(categoryId: Long): Int {
        return shoppingRepository.getItemCountByCategoryId(categoryId)
    }

    fun deleteCompletedItems(onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs only after the deletion returns. If the deletion throws, onDone is not
            // called.
            shoppingRepository.deleteCompletedItems()
            onDone()
        }
    }

    fun clearAllItems(onDone: () -> Unit) {
        viewModelScope.launch {
            shoppingRepository.clearAllItems()
            onDone()
        }
    }

    fun setWallpaperMode(mode: WallpaperMode) {
        viewModelScope.launch {
            settingsRepository.setWallpaperMode(mode)
        }
    }

    /**
     * When saveWallpaperImage returns null, nothing is analysed or saved, but the flag is still
     * reset and onDone still runs. The extractor's hueShiftStrength is stored as scrimAlpha, and
     * the mode is always set to ADAPTIVE.
     */
    fun onWallpaperPicked(uri: Uri, onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            _isAnalyzing.value = true
            try {
                val path = photoStorageManager.saveWallpaperImage(uri)
                if (path != null) {
                    val extracted = WallpaperColorExtractor.analyzeImageFile(File(path))
                    settingsRepository.saveWallpaper(
                        path = path,
                        seedColor = extracted.sourceColorArgb,
                        luminance = extracted.luminanceStrength,
                        scrimAlpha = extracted.hueShiftStrength,
                        mode = WallpaperMode.ADAPTIVE
                    )
                }
            } finally {
                // Inside finally, the flag cannot stay raised after a failure or cancellation, and
                // the caller is always notified.
                _isAnalyzing.value = false
                onDone?.invoke()
            }
        }
    }

    fun removeWallpaper(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            // The image file is deleted before the stored wallpaper settings are cleared. onDone
            // runs only after both steps finish.
            photoStorageManager.deleteWallpaperImage()
            settingsRepository.removeWallpaper()
            onDone?.invoke()
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a SettingsViewModel, so the cast holds
         * only when that class is requested.
         */
        fun provideFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val app = PokupkiApp.getInstance()
                @Suppress("UNCHECKED_CAST")
                return SettingsViewModel(
                    app.settingsRepository,
                    app.shoppingRepository,
                    app.photoStorageManager
                ) as T
            }
        }
    }
}
