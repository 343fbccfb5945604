/*
 * Builds a histogram of opaque pixel colors after snapping each channel down to a multiple of 8,
 * then keeps at most maxColors of the most frequent buckets.
 */
package com.quaderia.pokupki.theme.mcu

internal object Quantizer {
    fun quantize(pixels: IntArray, maxColors: Int = 128): Map<Int, Int> {
        val countMap = mutableMapOf<Int, Int>()
        for (pixel in pixels) {
            val alpha = ColorUtils.alphaFromArgb(pixel)
            if (alpha < 200) continue // skip translucent
            
            // Quantize into 32x32x32 cubes
            val r = ColorUtils.redFromArgb(pixel)
            val g = ColorUtils.greenFromArgb(pixel)
            val b = ColorUtils.blueFromArgb(pixel)
            
            // Clearing the low three bits maps, for example, red 171 to 168, so each channel falls
            // into 32 steps.
            val quantized = ColorUtils.argbFromRgb((r shr 3) shl 3, (g shr 3) shl 3, (b shr 3) shl 3)
            countMap[quantized] = (countMap[quantized] ?: 0) + 1
        }
        
        if (countMap.size <= maxColors) return countMap
        
        val sorted = countMap.entries.sortedByDescending { it.value }
        return sorted.take(maxColors).associate { it.key to it.value }
    }
}
