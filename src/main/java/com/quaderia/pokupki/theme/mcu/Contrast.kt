package com.quaderia.pokupki.theme.mcu

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * WCAG contrast ratio utility.
 * Calculates contrast ratios based on L* luminance metrics.
 */
object Contrast {
    /**
     * Returns WCAG contrast ratio between two tonalities.
     * Uses Y values derived from L*.
     */
    fun ratioOfTones(toneA: Double, toneB: Double): Double {
        val tA = toneA.coerceIn(0.0, 100.0)
        val tB = toneB.coerceIn(0.0, 100.0)
        val yA = ColorUtils.yFromLstar(tA)
        val yB = ColorUtils.yFromLstar(tB)
        val lighter = max(yA, yB)
        val darker = min(yA, yB)
        // The +5 is the WCAG 0.05 offset for Y on a 0–100 scale. Example: tones 100 and 0 give 105
        // / 5 = 21.
        return (lighter + 5.0) / (darker + 5.0)
    }

    /**
     * Returns WCAG contrast ratio between two ARGB colors.
     */
    fun ratioOfArgb(argbA: Int, argbB: Int): Double {
        return ratioOfTones(
            ColorUtils.lstarFromArgb(argbA),
            ColorUtils.lstarFromArgb(argbB)
        )
    }

    /**
     * Ensures [foregroundArgb] meets target [minRatio] against [backgroundArgb].
     * If needed, picks a new tone stepping away from the background tone,
     * preserving hue and chroma.
     */
    fun ensureContrast(
        foregroundArgb: Int,
        backgroundArgb: Int,
        minRatio: Double,
        palette: TonalPalette? = null
    ): Int {
        val bgTone = ColorUtils.lstarFromArgb(backgroundArgb)
        val fgTone = ColorUtils.lstarFromArgb(foregroundArgb)
        val ratio = ratioOfTones(fgTone, bgTone)
        if (ratio >= minRatio) {
            return foregroundArgb
        }

        // Light backgrounds push the foreground darker, and dark ones push it lighter.
        val finalTone = if (bgTone >= 50.0) {
            // Darken in steps of 5, starting 10 below the background tone
            var adjustedTone = bgTone - 10.0
            // The loop stops at tone 0 even if minRatio is still unmet, so the darkest tone is
            // returned without a ratio guarantee.
            while (adjustedTone > 0.0 && ratioOfTones(adjustedTone, bgTone) < minRatio) {
                adjustedTone -= 5.0
            }
            adjustedTone.coerceAtLeast(0.0)
        } else {
            // Lighten in steps of 5, starting 10 above the background tone
            var adjustedTone = bgTone + 10.0
            while (adjustedTone < 100.0 && ratioOfTones(adjustedTone, bgTone) < minRatio) {
                adjustedTone += 5.0
            }
            // Rounded up, away from the dark background, so the whole tone keeps the ratio.
            ceil(adjustedTone.coerceAtMost(100.0))
        }.toInt()

        return if (palette != null) {
            // The palette supplies the color at the tone instead of reconstructing it from the
            // foreground's hue and chroma.
            palette.tone(finalTone)
        } else {
            // Reconstruct color from foregroundArgb's original hue and chroma at finalTone
            val cam = Cam16.fromArgb(foregroundArgb)
            Hct.from(cam.hue, cam.chroma, finalTone.toDouble()).toInt()
        }
    }
}
