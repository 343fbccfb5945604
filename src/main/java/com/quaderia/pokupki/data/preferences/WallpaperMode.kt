/*
 * Lists the wallpaper background modes, each with a Russian display label.
 */
package com.quaderia.pokupki.data.preferences

enum class WallpaperMode(val displayName: String) {
    NONE("Без обоев"),
    PHOTO("Фото"),
    ADAPTIVE("Фото + адаптивные цвета"),
}
