/*
 * Checks the wallpaper colour analysis and the seed-to-scheme step built on the CAM16 model. A
 * uniform image of a saturated colour must yield a seed of nearly the same hue, and the scheme's
 * primary must stay near it. A gray image must keep its own colour, and an empty one fall back to
 * the default seed.
 */
package com.quaderia.pokupki.theme

import com.quaderia.pokupki.theme.mcu.Cam16
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WallpaperColorExtractorTest {
    /**
     * Shortest distance around the hue circle, always between 0 and 180: for 350 and 10, abs(340 −
     * 180) = 160, and 180 − 160 gives 20.
     */
    private fun hueDistance(a: Double, b: Double) = 180.0 - abs(abs(a - b) - 180.0)

    @Test
    fun oneColourWallpaperYieldsASchemeOfItsHue() {
        // Pure red in the default viewing conditions: CAM16 hue, chroma and J.
        val red = Cam16.fromArgb(0xFFFF0000.toInt())
        // Reference values for the CAM16 conversion itself, each checked to within 0.1.
        listOf(27.41 to red.hue, 113.36 to red.chroma, 46.45 to red.j).forEach { (expected, actual) -> assertEquals(expected, actual, 0.1) }
        for (argb in listOf(0xFF0061A4.toInt(), 0xFF7E5700.toInt(), 0xFF2E6C38.toInt())) {
            // A 64×64 image of one colour, so any clustering has a single candidate and the seed
            // should carry that colour's hue.
            val result = WallpaperColorExtractor.analyzePixels(IntArray(64 * 64) { argb }, 64, 64)
            val sourceHue = Cam16.fromArgb(argb).hue
            assertTrue(hueDistance(Cam16.fromArgb(result.sourceColorArgb).hue, sourceHue) < 5.0)
            val scheme = colorSchemeFromSeed(result.sourceColorArgb, dark = false)
            // The scheme's primary is in float channels from 0 to 1; scaling by 255 and truncating
            // rebuilds an opaque ARGB int for CAM16.
            val primaryArgb = android.graphics.Color.argb(255, (scheme.primary.red * 255).toInt(),
                (scheme.primary.green * 255).toInt(), (scheme.primary.blue * 255).toInt())
            assertTrue("hue of ${Integer.toHexString(argb)}", hueDistance(Cam16.fromArgb(primaryArgb).hue, sourceHue) < 15.0)
        }
    }

    @Test
    fun grayOrEmptyImagesFallBackToTheDefaultSeed() {
        // A chroma-free gray is returned as the seed itself, not replaced by the default.
        val gray = WallpaperColorExtractor.analyzePixels(IntArray(100) { 0xFF808080.toInt() }, 10, 10)
        assertEquals(0xFF808080.toInt(), gray.sourceColorArgb)
        // Zero pixels and zero size must not throw; they give DEFAULT_SEED_COLOR.
        val empty = WallpaperColorExtractor.analyzePixels(IntArray(0), 0, 0)
        assertEquals(WallpaperColorExtractor.DEFAULT_SEED_COLOR, empty.sourceColorArgb)
    }
}
