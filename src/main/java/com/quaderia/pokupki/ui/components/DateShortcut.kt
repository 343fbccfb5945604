/*
 * Each constant carries its Russian display text in label.
 */
package com.quaderia.pokupki.ui.components

/**
 * Быстрый выбор списка по дате. UNDATED — список без даты.
 */
enum class DateShortcut(val label: String) {
    TODAY("Сегодня"),
    TOMORROW("Завтра"),
    WEEKEND("Выходные"),
    UNDATED("Без даты")
}
