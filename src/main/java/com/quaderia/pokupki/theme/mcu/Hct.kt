/*
 * Holds a color as hue, chroma and tone alongside its packed ARGB int. fromInt takes hue and
 * chroma from Cam16 and tone as the L* of the int. from searches for an ARGB value that matches
 * the requested three. The constructor is private, so every instance comes from one of these two
 * factories.
 */
package com.quaderia.pokupki.theme.mcu

import android.graphics.Color
import kotlin.math.abs

internal class Hct private constructor(val hue: Double, val chroma: Double, val tone: Double, val argb: Int) {
    companion object {
        fun from(hue: Double, chroma: Double, tone: Double): Hct {
            val argb = solveArgb(hue, chroma, tone)
            return Hct(hue, chroma, tone, argb)
        }

        fun fromInt(argb: Int): Hct {
            val cam = Cam16.fromArgb(argb)
            val tone = ColorUtils.lstarFromArgb(argb)
            return Hct(cam.hue, cam.chroma, tone, argb)
        }

        /**
         * Tones at or below 0 or at or above 100 return black or white before any hue work is
         * done.
         */
        private fun solveArgb(hue: Double, chroma: Double, tone: Double): Int {
            if (tone <= 0.0) return Color.BLACK
            if (tone >= 100.0) return Color.WHITE
            
            // Wraps the hue into range, for example -30 becomes 330 and 400 becomes 40.
            val h = if (hue < 0) (hue % 360) + 360 else if (hue >= 360) hue % 360 else hue
            
            if (chroma < 0.01) {
                val y = ColorUtils.yFromLstar(tone)
                val c = ColorUtils.delinearized(y / 100.0)
                return ColorUtils.argbFromRgb(c, c, c)
            }

            // Binary search over CAM16 J for the color whose L* is closest to the requested tone
            var low = 0.0
            var high = 100.0
            var bestJ = tone
            var bestDiff = 1000.0

            // Twelve halvings narrow J from a span of 100 to about 0.024, keeping the J whose L*
            // came closest to the tone. Raising low when L* is too small assumes that L* rises
            // with J.
            for (i in 0 until 12) {
                val mid = (low + high) / 2.0
                val cam = Cam16.fromJchInViewingConditions(mid, chroma, h, ViewingConditions.DEFAULT)
                val argb = cam.toArgb()
                val lstar = ColorUtils.lstarFromArgb(argb)

                val diff = abs(lstar - tone)
                if (diff < bestDiff) {
                    bestDiff = diff
                    bestJ = mid
                }

                if (lstar < tone) {
                    low = mid
                } else {
                    high = mid
                }
            }

            return Cam16.fromJchInViewingConditions(bestJ, chroma, h, ViewingConditions.DEFAULT).toArgb()
        }
    }
    fun toInt(): Int = argb
}
