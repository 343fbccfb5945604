/*
 * Derives, from a white point, adapting luminance, background lightness, surround and a discount
 * flag, the fixed constants that a CAM16-style color model needs, and keeps them together in one
 * immutable object. make computes them in order: the luminance adaptation factor fl, then the
 * background-derived factors, the white point in cone-like RGB, the degree of adaptation d, and
 * finally the adapted white response aw. DEFAULT is built once through make with a fixed white
 * point, background L* 50 and surround 2.0.
 */
package com.quaderia.pokupki.theme.mcu

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Calculates viewing conditions for color rendering.
 */
class ViewingConditions(
    val whitePoint: DoubleArray,
    val adaptingLuminance: Double,
    val backgroundLstar: Double,
    val surround: Double,
    val discountingIlluminant: Boolean,
    val backgroundYToWhitePointY: Double,
    val aw: Double,
    val nbb: Double,
    val ncb: Double,
    val c: Double,
    val nc: Double,
    val n: Double,
    val rgbD: DoubleArray,
    val fl: Double,
    val flRoot: Double,
    val z: Double,
) {
    companion object {
        val DEFAULT: ViewingConditions = make(
            doubleArrayOf(95.047, 100.0, 108.883),
            ColorUtils.yFromLstar(50.0) * 63.66197723675813 / 100.0,
            50.0,
            2.0,
            false,
        )

        fun make(
            whitePoint: DoubleArray,
            adaptingLuminance: Double,
            backgroundLstar: Double,
            surround: Double,
            discountingIlluminant: Boolean,
        ): ViewingConditions {
            // whitePoint needs at least three entries, and backgroundY is the background's
            // luminance relative to the white's Y.
            val backgroundY = ColorUtils.yFromLstar(backgroundLstar) / whitePoint[1]

            // With adaptingLuminance 0, k is 1 and k4f is 0, so fl is 0, which in turn makes
            // flRoot, every adapted channel and aw equal to 0.
            val k = 1.0 / (5.0 * adaptingLuminance + 1.0)
            val k4 = k * k * k * k
            val k4f = 1.0 - k4
            val fl = k4 * adaptingLuminance + 0.1 * k4f * k4f * Math.pow(5.0 * adaptingLuminance, 1.0 / 3.0)

            val n = backgroundY
            val z = 1.48 + sqrt(n)
            val nbb = 0.725 * Math.pow(1.0 / n, 0.2)
            val ncb = nbb

            // RGB from XYZ
            val xw = whitePoint[0]
            val yw = whitePoint[1]
            val zw = whitePoint[2]
            val rw = (0.401288 * xw) + (0.650173 * yw) - (0.051461 * zw)
            val gw = (-0.250268 * xw) + (1.204414 * yw) + (0.045854 * zw)
            val bw = (-0.002079 * xw) + (0.048952 * yw) + (0.953127 * zw)

            // Discounting the illuminant forces full adaptation, d = 1. In rgbD, d = 0 gives
            // factors of 1.0, which leave the white unchanged, while d = 1 gives 100 divided by
            // each white channel, scaling each channel to 100.
            val d = if (discountingIlluminant) {
                1.0
            } else {
                val temp = 1.0 - (0.2777777777777778 * Math.exp((-adaptingLuminance - 42.0) / 92.0))
                // The surround factor F is 0.8 + surround / 10, so a surround of 2.0 gives F = 1.0;
                // the product is clamped to 0..1.
                maxOf(0.0, minOf(1.0, (0.8 + surround / 10.0) * temp))
            }

            val rgbD = doubleArrayOf(
                d * (100.0 / rw) + 1.0 - d,
                d * (100.0 / gw) + 1.0 - d,
                d * (100.0 / bw) + 1.0 - d,
            )

            // Negative inputs become 0, because pow with a fractional exponent returns NaN for
            // them. The / 100 matches the compression Cam16 applies to colors.
            val rAdapted = Math.pow(
                max(0.0, (rgbD[0] * fl * rw / 100.0)),
                0.42,
            )
            val gAdapted = Math.pow(
                max(0.0, (rgbD[1] * fl * gw / 100.0)),
                0.42,
            )
            val bAdapted = Math.pow(
                max(0.0, (rgbD[2] * fl * bw / 100.0)),
                0.42,
            )
            // Each response maps x to 400x / (x + 27.13) and stays below 400; x = 27.13 gives
            // exactly 200, and x = 0 gives 0.
            val raAdapted = (400.0 * rAdapted) / (rAdapted + 27.13)
            val gaAdapted = (400.0 * gAdapted) / (gAdapted + 27.13)
            val baAdapted = (400.0 * bAdapted) / (bAdapted + 27.13)

            // The red response counts twice, green once and blue at 0.05 before the sum is scaled
            // by nbb.
            val aw = ((2.0 * raAdapted) + gaAdapted + (0.05 * baAdapted)) * nbb

            // c and nc are constants here, so the surround affects the result only through d.
            val c = 0.69
            val nc = 1.0

            // flRoot is stored as the fourth root of fl so that it is computed once.
            return ViewingConditions(
                whitePoint = whitePoint,
                adaptingLuminance = adaptingLuminance,
                backgroundLstar = backgroundLstar,
                surround = surround,
                discountingIlluminant = discountingIlluminant,
                backgroundYToWhitePointY = backgroundY,
                aw = aw,
                nbb = nbb,
                ncb = ncb,
                c = c,
                nc = nc,
                n = n,
                rgbD = rgbD,
                fl = fl,
                flRoot = Math.pow(fl, 0.25),
                z = z,
            )
        }
    }
}
