package com.quaderia.pokupki.theme.mcu

import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * sRGB, linear RGB, XYZ (D65) and L* conversions. Linear channels are on 0..1; XYZ, Y and L* are
 * on 0..100.
 */
object ColorUtils {
    private const val LAB_E = 216.0 / 24389.0
    private const val LAB_KAPPA = 24389.0 / 27.0

    fun argbFromRgb(red: Int, green: Int, blue: Int): Int =
        (255 shl 24) or ((red and 255) shl 16) or ((green and 255) shl 8) or (blue and 255)

    fun alphaFromArgb(argb: Int): Int = (argb shr 24) and 255

    fun redFromArgb(argb: Int): Int = (argb shr 16) and 255

    fun greenFromArgb(argb: Int): Int = (argb shr 8) and 255

    fun blueFromArgb(argb: Int): Int = argb and 255

    /** An 8-bit sRGB channel as linear light on 0..1. */
    fun linearized(rgbComponent: Int): Double {
        val normalized = rgbComponent / 255.0
        return if (normalized <= 0.04045) normalized / 12.92 else ((normalized + 0.055) / 1.055).pow(2.4)
    }

    /** Linear light on 0..1 as an 8-bit sRGB channel, clamped. */
    fun delinearized(rgbComponent: Double): Int {
        val encoded = if (rgbComponent <= 0.0031308) rgbComponent * 12.92 else 1.055 * rgbComponent.pow(1.0 / 2.4) - 0.055
        return (encoded * 255.0).roundToInt().coerceIn(0, 255)
    }

    fun argbFromXyz(x: Double, y: Double, z: Double): Int {
        val r = (3.2406 * x - 1.5372 * y - 0.4986 * z) / 100.0
        val g = (-0.9689 * x + 1.8758 * y + 0.0415 * z) / 100.0
        val b = (0.0557 * x - 0.2040 * y + 1.0570 * z) / 100.0
        return argbFromRgb(delinearized(r), delinearized(g), delinearized(b))
    }

    fun yFromLstar(lstar: Double): Double {
        val ft = (lstar + 16.0) / 116.0
        val ft3 = ft * ft * ft
        return 100.0 * if (ft3 > LAB_E) ft3 else (116.0 * ft - 16.0) / LAB_KAPPA
    }

    fun lstarFromArgb(argb: Int): Double {
        val y = 0.2126 * linearized(redFromArgb(argb)) +
            0.7152 * linearized(greenFromArgb(argb)) +
            0.0722 * linearized(blueFromArgb(argb))
        val fy = if (y > LAB_E) cbrt(y) else (LAB_KAPPA * y + 16.0) / 116.0
        return 116.0 * fy - 16.0
    }
}
