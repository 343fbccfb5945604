/*
 * Converts colors between ARGB and a set of appearance values (hue in degrees, chroma, j, q, m, s)
 * for a given ViewingConditions, with the no-argument variants using ViewingConditions.DEFAULT.
 * The forward path linearizes the sRGB channels, maps them to XYZ, then to adapted cone responses,
 * compresses those, and combines them into opponent channels, from which hue, j and chroma follow.
 * The reverse path reads only hue, chroma and j, so q, m and s have no effect on
 * toArgbInViewingConditions. A color converted with one ViewingConditions should be converted back
 * with the same one.
 */
package com.quaderia.pokupki.theme.mcu

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * CAM16 color appearance values: hue, chroma, J (lightness), Q (brightness),
 * M (colorfulness) and s (saturation).
 */
class Cam16(
    val hue: Double,
    val chroma: Double,
    val j: Double,
    val q: Double,
    val m: Double,
    val s: Double
) {
    /**
     * Creates an ARGB value from this Cam16 in default viewing conditions.
     */
    fun toArgb(): Int {
        return toArgbInViewingConditions(ViewingConditions.DEFAULT)
    }

    /**
     * Converts to ARGB in specific viewing conditions.
     */
    fun toArgbInViewingConditions(vc: ViewingConditions): Int {
        // A zero chroma or zero j gives alpha 0, which makes t and gamma 0 and so a = b = 0: a
        // neutral color with no hue contribution. The check also avoids dividing by sqrt(0).
        val alpha = if (chroma == 0.0 || j == 0.0) 0.0 else chroma / sqrt(j / 100.0)
        val t = (alpha / (1.64 - 0.29.pow(vc.n)).pow(0.73)).pow(1.0 / 0.9)

        val hueRadians = hue * (PI / 180.0)
        // Because cos lies in [-1, 1], eHue stays within [0.7, 1.2]. For example, hue 0 gives
        // cos(2) ≈ -0.416 and eHue ≈ 0.25 × 3.384 ≈ 0.846.
        val eHue = 0.25 * (cos(hueRadians + 2.0) + 3.8)

        val j100 = j / 100.0
        val ac = vc.aw * j100.pow(1.0 / (vc.c * vc.z))
        val p1 = eHue * (50000.0 / 13.0) * vc.nc * vc.ncb
        val p2 = ac / vc.nbb

        val hSin = sin(hueRadians)
        val hCos = cos(hueRadians)

        // gamma scales the unit hue direction (hCos, hSin) into the opponent values a and b.
        val gamma = (23.0 * (p2 + 0.305) * t) / (
                23.0 * p1 + 11.0 * t * hCos + 108.0 * t * hSin
                )

        val a = gamma * hCos
        val b = gamma * hSin
        val rA = (460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0
        val gA = (460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0
        val bA = (460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0

        // This undoes the forward compression 400p/(p + 27.13). The max(0.0, …) clamps the result
        // to zero when |rA| exceeds 400, where the expression would turn negative. The sign of rA
        // is restored on the next line.
        val rCScaled = max(0.0, 27.13 * abs(rA) / (400.0 - abs(rA)))
        val rC = (if (rA < 0.0) -1.0 else 1.0) * (100.0 / vc.fl) * rCScaled.pow(1.0 / 0.42)
        val gCScaled = max(0.0, 27.13 * abs(gA) / (400.0 - abs(gA)))
        val gC = (if (gA < 0.0) -1.0 else 1.0) * (100.0 / vc.fl) * gCScaled.pow(1.0 / 0.42)
        val bCScaled = max(0.0, 27.13 * abs(bA) / (400.0 - abs(bA)))
        val bC = (if (bA < 0.0) -1.0 else 1.0) * (100.0 / vc.fl) * bCScaled.pow(1.0 / 0.42)

        val rF = rC / vc.rgbD[0]
        val gF = gC / vc.rgbD[1]
        val bF = bC / vc.rgbD[2]

        // This maps the un-adapted cone values back to X, Y, Z on the 0–100 scale that argbFromXyz
        // receives.
        val x = 1.86206786 * rF - 1.01125463 * gF + 0.14918677 * bF
        val y = 0.38752654 * rF + 0.62144744 * gF - 0.00897398 * bF
        val z = -0.01584150 * rF - 0.03412294 * gF + 1.04996444 * bF

        return ColorUtils.argbFromXyz(x, y, z)
    }

    companion object {
        /**
         * Converts an ARGB color to Cam16 in the default viewing conditions.
         */
        fun fromArgb(argb: Int): Cam16 {
            return fromArgbInViewingConditions(argb, ViewingConditions.DEFAULT)
        }

        /**
         * Converts an ARGB color to Cam16 in specific viewing conditions.
         */
        fun fromArgbInViewingConditions(argb: Int, vc: ViewingConditions): Cam16 {
            // Channels are scaled by 100 so that X, Y and Z come out on a 0–100 scale.
            val rLinear = ColorUtils.linearized(ColorUtils.redFromArgb(argb)) * 100.0
            val gLinear = ColorUtils.linearized(ColorUtils.greenFromArgb(argb)) * 100.0
            val bLinear = ColorUtils.linearized(ColorUtils.blueFromArgb(argb)) * 100.0

            // Linear sRGB to XYZ (D65), the space the cone matrix below expects.
            val x = 0.4124 * rLinear + 0.3576 * gLinear + 0.1805 * bLinear
            val y = 0.2126 * rLinear + 0.7152 * gLinear + 0.0722 * bLinear
            val z = 0.0193 * rLinear + 0.1192 * gLinear + 0.9505 * bLinear

            // Adapted Cone Responses
            val rAdapted = vc.rgbD[0] * (0.401288 * x + 0.650173 * y - 0.051461 * z)
            val gAdapted = vc.rgbD[1] * (-0.250268 * x + 1.204414 * y + 0.045854 * z)
            val bAdapted = vc.rgbD[2] * (-0.002079 * x + 0.048952 * y + 0.953127 * z)

            // Image Model Response Compress
            val rPow = (vc.fl * abs(rAdapted) / 100.0).pow(0.42)
            val gPow = (vc.fl * abs(gAdapted) / 100.0).pow(0.42)
            val bPow = (vc.fl * abs(bAdapted) / 100.0).pow(0.42)

            // Compression keeps the sign of each adapted response and maps its magnitude into [0,
            // 400).
            val rC = (if (rAdapted < 0.0) -1.0 else 1.0) * 400.0 * rPow / (rPow + 27.13)
            val gC = (if (gAdapted < 0.0) -1.0 else 1.0) * 400.0 * gPow / (gPow + 27.13)
            val bC = (if (bAdapted < 0.0) -1.0 else 1.0) * 400.0 * bPow / (bPow + 27.13)

            // Opponent Channels
            val a = (11.0 * rC + -12.0 * gC + bC) / 11.0
            val b = (rC + gC - 2.0 * bC) / 9.0
            val u = (20.0 * rC + 20.0 * gC + 21.0 * bC) / 20.0
            val p2 = (40.0 * rC + 20.0 * gC + bC) / 20.0

            // atan2 returns a value in (-180, 180] degrees. For example, -30 is wrapped to 330, so
            // the hue lies in [0, 360).
            val atanDegrees = atan2(b, a) * (180.0 / PI)
            val hueDegrees = when {
                atanDegrees < 0.0 -> atanDegrees + 360.0
                atanDegrees >= 360.0 -> atanDegrees - 360.0
                else -> atanDegrees
            }

            val ac = p2 * vc.nbb
            val j = 100.0 * (ac / vc.aw).pow(vc.c * vc.z)
            // q is computed with the same formula in fromJchInViewingConditions, so both
            // constructors agree for equal j.
            val q = (4.0 / vc.c) * sqrt(j / 100.0) * (vc.aw + 4.0) * vc.flRoot

            val eHue = 0.25 * (cos(hueDegrees * (PI / 180.0) + 2.0) + 3.8)
            val p1 = eHue * (50000.0 / 13.0) * vc.nc * vc.ncb
            val t = p1 * sqrt(a * a + b * b) / (u + 0.305)
            val alpha = t.pow(0.9) * (1.64 - 0.29.pow(vc.n)).pow(0.73)
            // Dividing chroma by sqrt(j / 100) recovers alpha. This is the relation that
            // fromJchInViewingConditions and toArgbInViewingConditions use in reverse.
            val chroma = alpha * sqrt(j / 100.0)
            val m = chroma * vc.flRoot
            val s = 50.0 * sqrt(alpha * vc.c / (vc.aw + 4.0))

            return Cam16(hueDegrees, chroma, j, q, m, s)
        }

        /**
         * Create a Cam16 from hue, chroma, and J in specific viewing conditions.
         */
        fun fromJchInViewingConditions(j: Double, c: Double, h: Double, vc: ViewingConditions): Cam16 {
            // No color conversion happens here: only q, m and s are derived from j and c, and the
            // hue h is stored as given.
            val q = (4.0 / vc.c) * sqrt(j / 100.0) * (vc.aw + 4.0) * vc.flRoot
            val m = c * vc.flRoot
            val s = 50.0 * sqrt(c / sqrt(j / 100.0) * vc.c / (vc.aw + 4.0))
            return Cam16(h, c, j, q, m, s)
        }
    }
}
