/*
 * Turns a date shortcut into a target date, finds a list for that date or creates one, and
 * switches the view model to it. It reads the repository's list flow once through first(), so it
 * suspends until that flow emits. It then works on that single snapshot of lists.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.ui.components.DateShortcut
import com.quaderia.pokupki.util.DateUtils
import java.time.LocalDate
import kotlinx.coroutines.flow.first

/**
 * Открыть список по быстрой дате: сегодня/завтра/выходные/без даты.
 */
internal suspend fun PurchasesViewModel.openListForDateShortcut(shortcut: DateShortcut) {
    // Today comes from the system clock in the default time zone, so TODAY and TOMORROW follow the
    // device's date.
    val today = LocalDate.now()
    val target: LocalDate? = when (shortcut) {
        DateShortcut.TODAY -> today
        DateShortcut.TOMORROW -> today.plusDays(1)
        DateShortcut.WEEKEND -> DateUtils.getWeekendDate()
        DateShortcut.UNDATED -> null
    }
    val lists = shoppingRepository.shoppingLists.first()
    // Prefers an untitled list for the target date, then any list with that date. For UNDATED the
    // target is null, so only undated lists match.
    val existing = lists.firstOrNull { it.date == target && it.title.isNullOrBlank() }
        ?: lists.firstOrNull { it.date == target }
    // With no match, a new list is saved and read back by id; if that read returns null, no switch
    // happens.
    val resolved = existing ?: run {
        val now = System.currentTimeMillis()
        val id = shoppingRepository.saveShoppingList(
            ShoppingList(date = target, createdAt = now, updatedAt = now)
        )
        shoppingRepository.getListById(id)
    }
    resolved?.let { switchList(it) }
}
