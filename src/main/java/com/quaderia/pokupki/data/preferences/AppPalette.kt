/*
 * Lists the colour palettes a user can pick, each pairing a display label with a primary colour
 * stored as a Long.
 */
package com.quaderia.pokupki.data.preferences

enum class AppPalette(val displayName: String, val primaryColorHex: Long) {
    CORAL("Coral", 0xFF984061),
    PURPLE("Purple", 0xFF6750A4),
    BLUE("Blue", 0xFF0061A4),
    GREEN("Green", 0xFF2E6C38),
    AMBER("Amber", 0xFF7E5700),
    TEAL("Teal", 0xFF006A68),
    MONO("Mono", 0xFF5E5E5E),
    FROM_WALLPAPER("По обоям", 0xFF888888),
}
