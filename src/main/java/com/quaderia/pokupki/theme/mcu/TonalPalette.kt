package com.quaderia.pokupki.theme.mcu

/**
 * All tones of one hue and chroma; each tone is solved once and then kept.
 */
class TonalPalette private constructor(private val hue: Double, private val chroma: Double) {
    private val cache = mutableMapOf<Int, Int>()

    fun tone(tone: Int): Int = synchronized(cache) {
        cache.getOrPut(tone) { Hct.from(hue, chroma, tone.toDouble()).toInt() }
    }

    companion object {
        fun fromHueAndChroma(hue: Double, chroma: Double): TonalPalette = TonalPalette(hue, chroma)
    }
}
