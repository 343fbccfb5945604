/*
 * Builds a horizontally scrolling filter row that tracks selection by name string, not by id. The
 * caller's selected value must equal either the literal "Все" or a category's exact name for any
 * chip to show as selected.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.util.CategoryIconCatalog

/**
 * Фильтр по категории: «Все», затем категории по порядку и кнопка всех категорий. Выбор передаётся
 * названием категории, «Все» снимает фильтр.
 */
@Composable
fun CategoryChipRow(
    selected: String,
    onSelect: (String) -> Unit,
    categories: List<Category>,
    onShowAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The fixed chips use the string keys "all" and "more", which keeps them apart from the
        // category items keyed by their Long ids.
        item(key = "all") {
            FilterChip(selected = selected == "Все", onClick = { onSelect("Все") }, label = { Text("Все") })
        }
        // The list is sorted by sortOrder on every composition without changing the caller's list.
        // Ids must be unique, because LazyRow rejects duplicate keys.
        items(categories.sortedBy { it.sortOrder }, key = { it.id }) { category ->
            CategoryFilterChip(category, selected, onSelect)
        }
        // Opens the full category list through onShowAll. Because it is an AssistChip, it never
        // shows as selected.
        item(key = "more") {
            AssistChip(
                onClick = onShowAll,
                label = { Text("Все категории") },
                leadingIcon = { Icon(Icons.Rounded.MoreHoriz, null, Modifier.size(18.dp)) }
            )
        }
    }
}

/**
 * A category chip is selected when its name equals selected. A click reports the name, not the id.
 */
@Composable
internal fun CategoryFilterChip(category: Category, selected: String, onSelect: (String) -> Unit) {
    FilterChip(
        selected = selected == category.name,
        onClick = { onSelect(category.name) },
        label = { Text(category.name) },
        leadingIcon = { Icon(CategoryIconCatalog.getIcon(category.icon), null, Modifier.size(18.dp)) }
    )
}
