/*
 * Runs category management as up to three AlertDialogs, driven by state remembered here. The main
 * dialog holds the list and the add form. The edit dialog is shown while editingCategory is
 * non-null, and the delete dialog while pendingDeleteCategory is non-null. Rows fill these
 * holders, and setting a holder back to null closes its dialog. Add, update and delete are only
 * reported through the callbacks, so the list changes once the caller passes new categories.
 * CategoryNameAndIconFields is shared by the add form and the edit dialog.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.util.CategoryIconCatalog

/**
 * Управление категориями: список с правкой и удалением, добавление новой. При удалении товары
 * категории переносятся в выбранную замену.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryManagerDialog(
    categories: List<Category>,
    getItemCountForCategory: suspend (Long) -> Int,
    onAddCategory: (name: String, icon: String) -> Unit,
    onUpdateCategory: (Category) -> Unit,
    onDeleteCategory: (categoryId: Long, replacementCategoryId: Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Passed to each row so a delete tap can run the suspend item count. It is cancelled when this
    // dialog leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val editingCategory = remember { mutableStateOf<Category?>(null) }
    // Null until a row's delete tap has fetched the count. The delete dialog shows 0 while it is
    // null.
    val deleteAffectedCount = remember { mutableStateOf<Int?>(null) }
    // Holds 0L until a row sets it to another category's id. The delete dialog's display falls
    // back to the first available category when this id matches none.
    val selectedReplacementId = remember { mutableStateOf(0L) }
    val pendingDeleteCategory = remember { mutableStateOf<Category?>(null) }
    val newName = remember { mutableStateOf("") }
    // New categories start with the icon id "category". Only the name is cleared after adding, so
    // the next addition keeps the last chosen icon.
    val newIcon = remember { mutableStateOf("category") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Категории") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Capped at 320 dp, so a long list scrolls inside the dialog and the add form
                // below stays visible.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(categories, key = { it.id }) { category ->
                        CategoryManagerRow(
                            category, categories, coroutineScope, getItemCountForCategory,
                            editingCategory, deleteAffectedCount, selectedReplacementId, pendingDeleteCategory
                        )
                    }
                }
                // Shares the name and icon holders with the Добавить button, which is enabled only
                // while the name is not blank.
                CategoryNameAndIconFields(newName, newIcon, label = "Новая категория")
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onAddCategory(newName.value, newIcon.value)
                    newName.value = ""
                },
                enabled = newName.value.isNotBlank()
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Готово") } }
    )

    // The name and icon are keyed on the category. Opening another category reloads its values,
    // while edits to the same category persist across recompositions.
    editingCategory.value?.let { category ->
        val name = remember(category) { mutableStateOf(category.name) }
        val icon = remember(category) { mutableStateOf(category.icon) }
        // Saving trims the name and keeps every other field through copy. The save button stays
        // disabled while the name is blank.
        AlertDialog(
            onDismissRequest = { editingCategory.value = null },
            title = { Text("Редактировать категорию") },
            text = { CategoryNameAndIconFields(name, icon, label = "Название") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onUpdateCategory(category.copy(name = name.value.trim(), icon = icon.value))
                        editingCategory.value = null
                    },
                    enabled = name.value.isNotBlank()
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editingCategory.value = null }) { Text("Отмена") } }
        )
    }

    pendingDeleteCategory.value?.let { category ->
        val availableReplacements = categories.filter { it.id != category.id }
        // Shows the selected replacement if it is still in the list, otherwise the first other
        // category. For example, with ids 1, 2 and 3, deleting 1 with a stale selection of 7 shows
        // category 2.
        val currentReplacement = availableReplacements.firstOrNull { it.id == selectedReplacementId.value }
            ?: availableReplacements.first()
        // Starts collapsed each time the delete dialog enters the composition.
        val dropdownExpanded = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { pendingDeleteCategory.value = null },
            title = { Text("Удалить «${category.name}»?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Товаров в категории: ${deleteAffectedCount.value ?: 0}. Они будут перенесены в:")
                    ExposedDropdownMenuBox(
                        expanded = dropdownExpanded.value,
                        onExpandedChange = { dropdownExpanded.value = it }
                    ) {
                        // The holder itself is passed in. The confirm button sends whatever id
                        // selectedReplacementId holds at the moment of the tap.
                        ReplacementDropdownMenu(currentReplacement, dropdownExpanded, availableReplacements, selectedReplacementId)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteCategory(category.id, selectedReplacementId.value)
                    pendingDeleteCategory.value = null
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteCategory.value = null }) { Text("Отмена") } }
        )
    }
}

/** Поле названия и ряд значков из [CategoryIconCatalog]; выбранный значок выделен. */
@Composable
private fun CategoryNameAndIconFields(name: MutableState<String>, icon: MutableState<String>, label: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The icon tiles scroll sideways, so the whole catalog fits at any width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A tile is highlighted when its id equals icon.value. An icon id that is not in the
            // catalog highlights no tile.
            CategoryIconCatalog.AVAILABLE_ICONS.forEach { item ->
                val selected = item.id == icon.value
                // Role.RadioButton presents the tiles to accessibility services as one-of-many
                // choices. A tap writes the tile's id into icon.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
                        .selectable(selected = selected, role = Role.RadioButton, onClick = { icon.value = item.id }),
                    contentAlignment = Alignment.Center
                ) {
                    // The display name is the only text label for the tile, so it serves as the
                    // description.
                    Icon(item.icon, contentDescription = item.displayName, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/**
 * Resolves the category's icon id through CategoryIconCatalog. The icon is decorative, so it has
 * no description.
 */
@Composable
internal fun CategoryLeadingIcon(cat: Category) {
    Icon(CategoryIconCatalog.getIcon(cat.icon), contentDescription = null)
}

/**
 * Arrow that reflects whether the replacement dropdown is open. The opt-in is needed because
 * ExposedDropdownMenuDefaults is experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReplacementTrailingIcon(dropdownExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded.value)
}

/**
 * The replacement menu shows only the category name.
 */
@Composable
internal fun ReplacementItemText(cat: Category) {
    Text(cat.name)
}
