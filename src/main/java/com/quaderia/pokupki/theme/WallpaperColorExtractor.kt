package com.quaderia.pokupki.theme

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quaderia.pokupki.theme.mcu.ColorUtils
import com.quaderia.pokupki.theme.mcu.Hct
import com.quaderia.pokupki.theme.mcu.Quantizer
import com.quaderia.pokupki.theme.mcu.Score
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wallpaper image analysis.
 *
 * Pre-processes the image, then quantizes its pixels and scores the resulting
 * colors to select the seed color (falling back to a default seed). Also
 * computes an average-luminance-based hue-shift strength value.
 */
object WallpaperColorExtractor {

    const val DEFAULT_SEED_COLOR = 0xFF1A73E8.toInt() // Default fallback seed color

    private const val TARGET_SIZE = 128

    /**
     * Loads the wallpaper file at [file.absolutePath] and analyzes it.
     * Returns a [WallpaperAnalysisResult] containing the raw source color and strength.
     */
    suspend fun analyzeImageFile(file: File): WallpaperAnalysisResult = withContext(Dispatchers.IO) {
        // A missing or unreadable file returns the defaults without throwing. Luminance 0.5 falls
        // in the middle band of analyzePixels, so 0.11 is consistent with it.
        if (!file.exists() || !file.canRead()) {
            return@withContext WallpaperAnalysisResult(
                sourceColorArgb = DEFAULT_SEED_COLOR,
                luminanceStrength = 0.5f,
                hueShiftStrength = 0.11f
            )
        }

        try {
            // Read only the image bounds first to choose an inSampleSize
            val options = BitmapFactory.Options().apply {
                // The bounds-only pass fills outWidth and outHeight without allocating pixel
                // memory.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.absolutePath, options)

            var width = options.outWidth
            var height = options.outHeight
            // Non-positive bounds mean the file could not be decoded as an image.
            if (width <= 0 || height <= 0) {
                return@withContext WallpaperAnalysisResult(
                    sourceColorArgb = DEFAULT_SEED_COLOR,
                    luminanceStrength = 0.5f,
                    hueShiftStrength = 0.11f
                )
            }

            // Calculate inSampleSize
            var inSampleSize = 1
            var maxDim = maxOf(width, height)
            // Halve only while the halved side still reaches TARGET_SIZE, so the decode stays at
            // least 128 px on its larger side. Example: 4000 px gives 2000, 1000, 500, 250, so
            // inSampleSize is 16 and about 250 px is decoded.
            while (maxDim / 2 >= TARGET_SIZE) {
                maxDim /= 2
                inSampleSize *= 2
            }

            options.inJustDecodeBounds = false
            options.inSampleSize = inSampleSize
            // ARGB_8888 makes getPixels yield full 32-bit ARGB values.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            var originalBitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                ?: return@withContext WallpaperAnalysisResult(
                    sourceColorArgb = DEFAULT_SEED_COLOR,
                    luminanceStrength = 0.5f,
                    hueShiftStrength = 0.11f
                )

            // Downscale so the larger side is TARGET_SIZE, keeping the aspect ratio
            if (originalBitmap.width > TARGET_SIZE || originalBitmap.height > TARGET_SIZE) {
                // Example: 250x180 gives a scale of 0.512, which produces 128x92.
                val scale = TARGET_SIZE.toFloat() / maxOf(originalBitmap.width, originalBitmap.height)
                val scaledWidth = (originalBitmap.width * scale).toInt().coerceAtLeast(1)
                val scaledHeight = (originalBitmap.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true)
                // createScaledBitmap can return the source itself when the size is unchanged.
                // Recycling it then would destroy the bitmap about to be analyzed.
                if (scaled != originalBitmap) {
                    originalBitmap.recycle()
                }
                originalBitmap = scaled
            }

            // Recycling after analysis is safe because getPixels has already copied the pixels
            // into an array.
            return@withContext analyzeBitmap(originalBitmap).also {
                originalBitmap.recycle()
            }
        } catch (e: Exception) {
            return@withContext WallpaperAnalysisResult(
                sourceColorArgb = DEFAULT_SEED_COLOR,
                luminanceStrength = 0.5f,
                hueShiftStrength = 0.11f
            )
        }
    }

    /**
     * Analyzes a pre-loaded [Bitmap].
     */
    fun analyzeBitmap(bitmap: Bitmap): WallpaperAnalysisResult {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return analyzePixels(pixels, width, height)
    }

    /**
     * Analyzes an array of pixels directly.
     */
    fun analyzePixels(pixels: IntArray, width: Int, height: Int): WallpaperAnalysisResult {
        val totalPixels = if (pixels.isNotEmpty()) pixels.size else width * height
        // Guards the division by totalPixels below.
        if (totalPixels == 0) {
            return WallpaperAnalysisResult(DEFAULT_SEED_COLOR, 0.5f, 0.11f)
        }

        // Average L* luminance drives luminanceStrength and hueShiftStrength
        val totalLuminance = pixels.sumOf { pixel ->
            ColorUtils.lstarFromArgb(pixel)
        }
        val avgLuminance = totalLuminance / totalPixels.toDouble() // range [0.0, 100.0]
        val luminanceStrength = avgLuminance.coerceIn(0.0, 100.0).toFloat() / 100.0f

        // Example: luminance 0.9 gives 0.14 + 0.15 * 0.16 = 0.164. Luminance 0.1 gives 0.07 +
        // 0.008 = 0.078.
        val hueShiftStrength = when {
            luminanceStrength > 0.75f -> {
                (0.14f + (luminanceStrength - 0.75f) * 0.16f).coerceIn(0.13f, 0.18f)
            }
            luminanceStrength < 0.25f -> {
                (0.07f + luminanceStrength * 0.08f).coerceIn(0.06f, 0.10f)
            }
            else -> 0.11f
        }

        // Quantize colors into a color-to-count map
        val colorToCount = Quantizer.quantize(pixels)

        // Rank the colors and take the top one as the seed
        val ranked = Score.score(colorToCount, 4)
        // Used when scoring ranks nothing. An empty map falls through to DEFAULT_SEED_COLOR.
        val sourceColor = ranked.firstOrNull() ?: run {
            // Fallback to the color with maximum Hct chroma
            colorToCount.keys.maxByOrNull { pixel ->
                Hct.fromInt(pixel).chroma
            } ?: DEFAULT_SEED_COLOR
        }

        return WallpaperAnalysisResult(
            sourceColorArgb = sourceColor,
            luminanceStrength = luminanceStrength,
            hueShiftStrength = hueShiftStrength
        )
    }
}
