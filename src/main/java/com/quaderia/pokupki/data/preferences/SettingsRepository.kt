/*
 * Keeps the app's user settings in one Preferences DataStore and publishes them as a Flow of
 * AppSettings, which fills in a default for any key that was never written. Each suspend setter
 * runs one edit transaction, so every change in it is applied together and the Flow then emits a
 * new AppSettings. The palette and the wallpaper mode are linked: setPalette, setWallpaperMode,
 * saveWallpaper and removeWallpaper each adjust the other key in the same edit.
 * updateLastUsedValues reads the remember flags stored by their setters before it writes anything.
 */
package com.quaderia.pokupki.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** The one preferences file of the app; DataStore allows a single instance per file. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Needs a Context only to reach the dataStore extension; it holds no cached state, so the Flow is
 * the only source of current values.
 */
class SettingsRepository(private val context: Context) {
    
    // These strings are the names saved on disk. Renaming one makes previously saved values
    // unreadable, and settings then returns that key's default.
    private object PreferencesKeys {
        val APP_THEME = stringPreferencesKey("app_theme")
        val APP_PALETTE = stringPreferencesKey("app_palette")
        val SHOW_COMPLETED = booleanPreferencesKey("show_completed")
        val CONFIRM_DELETE = booleanPreferencesKey("confirm_delete")
        val VIBRATE_ON_CHECK = booleanPreferencesKey("vibrate_on_check")
        val REMEMBER_LAST_QUANTITY = booleanPreferencesKey("remember_last_quantity")
        val REMEMBER_LAST_CATEGORY = booleanPreferencesKey("remember_last_category")
        val GROUP_BY_CATEGORY = booleanPreferencesKey("group_by_category")
        val LAST_QUANTITY = intPreferencesKey("last_quantity")
        val LAST_CATEGORY = stringPreferencesKey("last_category")
        val LAST_CATEGORY_ID = longPreferencesKey("last_category_id")
        val ACTIVE_LIST_ID = longPreferencesKey("active_list_id")
        val WALLPAPER_MODE = stringPreferencesKey("wallpaper_mode")
        val WALLPAPER_PATH = stringPreferencesKey("wallpaper_path")
        val WALLPAPER_SEED_COLOR = intPreferencesKey("wallpaper_seed_color")
        val WALLPAPER_LUMINANCE = floatPreferencesKey("wallpaper_luminance")
        val WALLPAPER_SCRIM_ALPHA = floatPreferencesKey("wallpaper_scrim_alpha")
    }

    // Each new stored snapshot is turned into an AppSettings. Enums are stored by name, and a
    // missing or unknown name falls back to SYSTEM, CORAL or NONE. activeListId, wallpaperPath and
    // wallpaperSeedColor have no default and stay null until written.
    val settings: Flow<AppSettings> = context.dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read IOException is replaced by an empty snapshot, so collectors get an
                // all-defaults AppSettings instead of an error.
                emit(emptyPreferences())
            } else {
                // Any other failure is rethrown and reaches the collector.
                throw exception
            }
        }
        .map { preferences ->
            AppSettings(
                theme = AppTheme.entries.find { it.name == preferences[PreferencesKeys.APP_THEME] } ?: AppTheme.SYSTEM,
                palette = AppPalette.entries.find { it.name == preferences[PreferencesKeys.APP_PALETTE] } ?: AppPalette.CORAL,
                showCompleted = preferences[PreferencesKeys.SHOW_COMPLETED] ?: true,
                confirmDelete = preferences[PreferencesKeys.CONFIRM_DELETE] ?: true,
                vibrateOnCheck = preferences[PreferencesKeys.VIBRATE_ON_CHECK] ?: true,
                rememberLastQuantity = preferences[PreferencesKeys.REMEMBER_LAST_QUANTITY] ?: true,
                rememberLastCategory = preferences[PreferencesKeys.REMEMBER_LAST_CATEGORY] ?: true,
                groupByCategory = preferences[PreferencesKeys.GROUP_BY_CATEGORY] ?: false,
                lastQuantity = preferences[PreferencesKeys.LAST_QUANTITY] ?: 1,
                lastCategory = preferences[PreferencesKeys.LAST_CATEGORY] ?: "Продукты",
                lastCategoryId = preferences[PreferencesKeys.LAST_CATEGORY_ID] ?: 1L,
                activeListId = preferences[PreferencesKeys.ACTIVE_LIST_ID],
                wallpaperMode = WallpaperMode.entries.find { it.name == preferences[PreferencesKeys.WALLPAPER_MODE] } ?: WallpaperMode.NONE,
                wallpaperPath = preferences[PreferencesKeys.WALLPAPER_PATH],
                wallpaperSeedColor = preferences[PreferencesKeys.WALLPAPER_SEED_COLOR],
                wallpaperLuminance = preferences[PreferencesKeys.WALLPAPER_LUMINANCE] ?: 0.5f,
                wallpaperScrimAlpha = preferences[PreferencesKeys.WALLPAPER_SCRIM_ALPHA] ?: 0.82f
            )
        }

    suspend fun setTheme(theme: AppTheme) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.APP_THEME] = theme.name
        }
    }

    // The mode is kept consistent with the chosen palette. With FROM_WALLPAPER and a stored path,
    // the mode becomes ADAPTIVE; with no path, the mode stays as it was. Choosing any other
    // palette while the mode is ADAPTIVE switches the mode to PHOTO, so the image stays but no
    // longer sets the colours. For example, ADAPTIVE with CORAL chosen gives PHOTO with CORAL.
    suspend fun setPalette(palette: AppPalette) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.APP_PALETTE] = palette.name
            // Согласуем режим обоев при явном выборе палитры.
            if (palette == AppPalette.FROM_WALLPAPER) {
                // Only the path is checked; the seed colour and the other wallpaper values are
                // not.
                if (preferences[PreferencesKeys.WALLPAPER_PATH] != null) {
                    preferences[PreferencesKeys.WALLPAPER_MODE] = WallpaperMode.ADAPTIVE.name
                }
            } else if (preferences[PreferencesKeys.WALLPAPER_MODE] == WallpaperMode.ADAPTIVE.name) {
                preferences[PreferencesKeys.WALLPAPER_MODE] = WallpaperMode.PHOTO.name
            }
        }
    }

    suspend fun setShowCompleted(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_COMPLETED] = value
        }
    }

    suspend fun setConfirmDelete(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.CONFIRM_DELETE] = value
        }
    }

    suspend fun setVibrateOnCheck(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.VIBRATE_ON_CHECK] = value
        }
    }

    suspend fun setRememberLastQuantity(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.REMEMBER_LAST_QUANTITY] = value
        }
    }

    suspend fun setRememberLastCategory(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.REMEMBER_LAST_CATEGORY] = value
        }
    }

    suspend fun setGroupByCategory(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.GROUP_BY_CATEGORY] = value
        }
    }

    // Passing null removes the key instead of storing a sentinel, so settings reports activeListId
    // as null again.
    suspend fun setActiveListId(listId: Long?) {
        context.dataStore.edit { preferences ->
            if (listId != null) {
                preferences[PreferencesKeys.ACTIVE_LIST_ID] = listId
            } else {
                preferences.remove(PreferencesKeys.ACTIVE_LIST_ID)
            }
        }
    }

    // The remember flags are read inside the same transaction, so a concurrent toggle cannot land
    // between the check and the write. Their true default matches the one used in settings.
    suspend fun updateLastUsedValues(quantity: Int, categoryId: Long, categoryName: String) {
        context.dataStore.edit { preferences ->
            val shouldRemember = preferences[PreferencesKeys.REMEMBER_LAST_QUANTITY] ?: true
            if (shouldRemember) {
                preferences[PreferencesKeys.LAST_QUANTITY] = quantity
            }
            // The category id and name are written as a pair, so they cannot come from different
            // calls.
            val shouldRememberCat = preferences[PreferencesKeys.REMEMBER_LAST_CATEGORY] ?: true
            if (shouldRememberCat) {
                preferences[PreferencesKeys.LAST_CATEGORY_ID] = categoryId
                preferences[PreferencesKeys.LAST_CATEGORY] = categoryName
            }
        }
    }

    // This is the mirror of setPalette. ADAPTIVE forces the FROM_WALLPAPER palette, and NONE or
    // PHOTO reset a FROM_WALLPAPER palette to CORAL. Any other palette the user picked is left
    // alone.
    suspend fun setWallpaperMode(mode: WallpaperMode) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.WALLPAPER_MODE] = mode.name
            // Автоматически включить палитру из обоев при adaptive режиме
            if (mode == WallpaperMode.ADAPTIVE) {
                preferences[PreferencesKeys.APP_PALETTE] = AppPalette.FROM_WALLPAPER.name
            } else if (preferences[PreferencesKeys.APP_PALETTE] == AppPalette.FROM_WALLPAPER.name) {
                preferences[PreferencesKeys.APP_PALETTE] = AppPalette.CORAL.name
            }
        }
    }

    // The path, seed colour, luminance, scrim alpha and mode are replaced together, so settings
    // never mixes values from two different images. When the mode is not ADAPTIVE, the palette is
    // not touched.
    suspend fun saveWallpaper(
        path: String,
        seedColor: Int,
        luminance: Float,
        scrimAlpha: Float,
        mode: WallpaperMode = WallpaperMode.ADAPTIVE
    ) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.WALLPAPER_PATH] = path
            preferences[PreferencesKeys.WALLPAPER_SEED_COLOR] = seedColor
            preferences[PreferencesKeys.WALLPAPER_LUMINANCE] = luminance
            preferences[PreferencesKeys.WALLPAPER_SCRIM_ALPHA] = scrimAlpha
            // Сохраняем вместе с путём режим и, для adaptive, палитру из обоев.
            preferences[PreferencesKeys.WALLPAPER_MODE] = mode.name
            if (mode == WallpaperMode.ADAPTIVE) {
                preferences[PreferencesKeys.APP_PALETTE] = AppPalette.FROM_WALLPAPER.name
            }
        }
    }

    // All four wallpaper values are removed, so settings again shows a null path and seed colour,
    // luminance 0.5 and scrim alpha 0.82. The mode is written explicitly as NONE.
    suspend fun removeWallpaper() {
        context.dataStore.edit { preferences ->
            preferences.remove(PreferencesKeys.WALLPAPER_PATH)
            preferences.remove(PreferencesKeys.WALLPAPER_SEED_COLOR)
            preferences.remove(PreferencesKeys.WALLPAPER_LUMINANCE)
            preferences.remove(PreferencesKeys.WALLPAPER_SCRIM_ALPHA)
            preferences[PreferencesKeys.WALLPAPER_MODE] = WallpaperMode.NONE.name
            // Only a palette that depends on the wallpaper is reset, and CORAL matches the default
            // palette in settings.
            if (preferences[PreferencesKeys.APP_PALETTE] == AppPalette.FROM_WALLPAPER.name) {
                preferences[PreferencesKeys.APP_PALETTE] = AppPalette.CORAL.name
            }
        }
    }
}
