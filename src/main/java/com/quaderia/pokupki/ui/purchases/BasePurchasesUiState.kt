/*
 * Builds one PurchasesUiState from a combined snapshot of the purchase screen's sources and emits
 * it. It picks the active list, narrows that list's items by category and by search text, and
 * splits them into unchecked and completed. When grouping is on, it also buckets the unchecked
 * items by category in the categories' sort order. The totals come from the active list's items
 * before any filtering, so the search and the category filter never change them. Every call emits
 * exactly one state, with isLoading false.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.preferences.AppSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * Собирает состояние экрана покупок из объединённых потоков (фильтрация, группировка, сортировка).
 */
suspend fun FlowCollector<PurchasesUiState>.emitBasePurchasesUiState(os: Array<Any?>) {
    // Slot order must match the flows array: lists, categories, items, settings, list id, filter
    // text, category filter, item waiting for delete confirmation.
    val lists = os[0] as List<ShoppingList>
    val categories = os[1] as List<Category>
    val allItems = os[2] as List<ShoppingItem>
    val appSettings = os[3] as AppSettings
    // as? gives null for a null slot. The find below then matches nothing and falls back to the
    // first list.
    val currentListId = os[4] as? Long
    val filterText = os[5] as String
    val selectedCategoryFilter = os[6] as String
    // This is null when no item is waiting for delete confirmation, or when the slot holds
    // something other than a ShoppingItem.
    val pendingDeleteItem = os[7] as? ShoppingItem

    // An id that matches no list falls back to the first list; with no lists, currentList is null.
    val currentList = lists.find { it.id == currentListId } ?: lists.firstOrNull()
    // With no list selected the items of every list arrive; only the shown list's count.
    val listItems = allItems.filter { it.listId == currentList?.id }
    // The filter is trimmed and lower-cased once here, and each name and note is lower-cased
    // below, so matching ignores case. For example, "  Milk " finds an item named "milk 2%".
    val normalizedFilter = filterText.trim().lowercase()
    val filteredItems = listItems.filter { item ->
        val matchesCategory = selectedCategoryFilter == "Все" || item.category?.name == selectedCategoryFilter
        // A filter that is blank after trimming lets every item through. Otherwise the text must
        // appear in the name or in the note.
        val matchesFilterText = normalizedFilter.isEmpty() || item.name.lowercase().contains(normalizedFilter) || item.note.lowercase().contains(normalizedFilter)
        matchesCategory && matchesFilterText
    }
    val uncheckedItems = filteredItems.filter { !it.isCompleted }
    val completedItems = filteredItems.filter { it.isCompleted }

    // Only unchecked items are grouped, so completed items never appear in groupedItems. With
    // grouping off, the map is empty.
    val groupedItems = if (appSettings.groupByCategory) {
        // If two categories share a name, associate keeps the sort order of the last one.
        val categorySortOrder = categories.associate { it.name to it.sortOrder }
        // Uncategorised items go under "Другое". Groups with no sort order go last, keeping
        // first-seen order because sortedBy is stable.
        uncheckedItems.groupBy { it.category?.name ?: "Другое" }
            .toList()
            .sortedBy { (categoryName, _) -> categorySortOrder[categoryName] ?: Int.MAX_VALUE }
            .toMap()
    } else emptyMap()

    // searchQuery keeps the raw text the user typed, while the filtering above used the trimmed,
    // lower-cased form.
    val newState = PurchasesUiState(
        activeList = currentList,
        allLists = lists,
        categories = categories,
        items = filteredItems,
        incompleteItems = uncheckedItems,
        completedItems = completedItems,
        groupedItems = groupedItems,
        groupByCategory = appSettings.groupByCategory,
        totalCount = listItems.size,
        completedCount = listItems.count { it.isCompleted },
        searchQuery = filterText,
        selectedCategory = selectedCategoryFilter,
        showCompleted = appSettings.showCompleted,
        confirmDelete = appSettings.confirmDelete,
        vibrateOnCheck = appSettings.vibrateOnCheck,
        isLoading = false,
        pendingDeleteItem = pendingDeleteItem
    )
    emit(newState)
}
