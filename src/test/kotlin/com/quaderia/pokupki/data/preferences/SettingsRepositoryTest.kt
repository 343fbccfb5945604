/*
 * Checks that SettingsRepository persists its values rather than holding them in memory. One
 * instance writes every kind of setting, and a second instance reads them back through its
 * settings flow. The test then removes the wallpaper and checks which settings that resets.
 */
package com.quaderia.pokupki.data.preferences

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    @Test
    fun writtenSettingsAreReadBackByANewRepository() = runBlocking {
        val writer = SettingsRepository(ApplicationProvider.getApplicationContext())
        writer.setTheme(AppTheme.DARK)
        writer.setPalette(AppPalette.TEAL)
        writer.setGroupByCategory(true)
        writer.setActiveListId(7L)
        writer.updateLastUsedValues(3, 4L, "Дом")
        // An adaptive wallpaper is saved with a seed color, luminance and scrim alpha. This save
        // is expected to override the TEAL palette set two lines above.
        writer.saveWallpaper(path = "/w.jpg", seedColor = 0xFF3366CC.toInt(), luminance = 0.4f, scrimAlpha = 0.11f)

        // A new repository instance reads the values, so they must come from storage rather than
        // from the writer's state.
        val read = SettingsRepository(ApplicationProvider.getApplicationContext()).settings.first()
        assertEquals(AppTheme.DARK, read.theme)
        // Saving an adaptive wallpaper switches the palette to the wallpaper's.
        assertEquals(AppPalette.FROM_WALLPAPER, read.palette)
        assertEquals(true, read.groupByCategory)
        assertEquals(7L, read.activeListId)
        assertEquals(3, read.lastQuantity)
        assertEquals("Дом", read.lastCategory)
        assertEquals(WallpaperMode.ADAPTIVE, read.wallpaperMode)
        assertEquals(0xFF3366CC.toInt(), read.wallpaperSeedColor)

        // Removing the wallpaper is expected to drop the palette back to CORAL rather than to the
        // TEAL chosen earlier, and to clear the path.
        writer.removeWallpaper()
        val cleared = writer.settings.first()
        assertEquals(AppPalette.CORAL, cleared.palette)
        assertEquals(null, cleared.wallpaperPath)
    }
}
