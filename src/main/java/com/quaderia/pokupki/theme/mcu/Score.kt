package com.quaderia.pokupki.theme.mcu

import kotlin.math.abs

/**
 * Ranks quantized colors as theme seeds: colors of a hue that covers much of the image and that are
 * vivid rank first, and the chosen ones keep their hues apart. Grays and hues that are barely
 * present are left out, so the result may be empty.
 */
internal object Score {
    private const val MIN_CHROMA = 5.0
    private const val MIN_HUE_SHARE = 0.01
    private const val TARGET_CHROMA = 48.0

    fun score(colorsToPopulation: Map<Int, Int>, desired: Int): List<Int> {
        val total = colorsToPopulation.values.sum().toDouble()
        if (total <= 0.0 || desired <= 0) return emptyList()

        val hcts = colorsToPopulation.keys.associateWith { Hct.fromInt(it) }
        val huePopulation = DoubleArray(360)
        for ((argb, population) in colorsToPopulation) {
            huePopulation[hueIndex(hcts.getValue(argb).hue)] += population.toDouble()
        }
        // Share of the image within 15 degrees of each hue.
        val hueShare = DoubleArray(360) { hue ->
            (hue - 15..hue + 15).sumOf { huePopulation[Math.floorMod(it, 360)] } / total
        }

        val ranked = hcts.entries
            .filter { (_, hct) -> hct.chroma >= MIN_CHROMA && hueShare[hueIndex(hct.hue)] >= MIN_HUE_SHARE }
            .sortedByDescending { (_, hct) ->
                val chromaWeight = if (hct.chroma < TARGET_CHROMA) 0.1 else 0.3
                hueShare[hueIndex(hct.hue)] * 70.0 + (hct.chroma - TARGET_CHROMA) * chromaWeight
            }

        // Prefer hues far apart; narrow the required distance until enough colors are found.
        var chosen = emptyList<Map.Entry<Int, Hct>>()
        for (minDistance in 90 downTo 15 step 15) {
            val picked = mutableListOf<Map.Entry<Int, Hct>>()
            for (candidate in ranked) {
                if (picked.none { hueDistance(it.value.hue, candidate.value.hue) < minDistance }) {
                    picked += candidate
                }
                if (picked.size >= desired) break
            }
            chosen = picked
            if (picked.size >= desired) break
        }
        return chosen.map { it.key }
    }

    private fun hueIndex(hue: Double): Int = Math.floorMod(hue.toInt(), 360)

    private fun hueDistance(a: Double, b: Double): Double = 180.0 - abs(abs(a - b) - 180.0)
}
