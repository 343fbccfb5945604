/*
 * Lists the theme choices, each with a Russian label for display.
 */
package com.quaderia.pokupki.data.preferences

enum class AppTheme(val displayName: String) {
    SYSTEM("Системная"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
}
