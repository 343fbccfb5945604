/*
 * Draws one management row and turns its buttons into state writes. Edit stores the category at
 * once. Delete runs asynchronously: it launches in the given scope, waits for the item count,
 * picks a default replacement and then publishes the category to delete, so the confirmation
 * appears only after that last write. The delete button is left out while the list holds a single
 * category.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.util.CategoryIconCatalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one category with edit and delete buttons. It only writes to the given states; the caller
 * owns them and shows the matching dialogs.
 */
@Composable
internal fun CategoryManagerRow(
    category: Category,
    categories: List<Category>,
    coroutineScope: CoroutineScope,
    getItemCountForCategory: suspend (Long) -> Int,
    editingCategory: MutableState<Category?>,
    deleteAffectedCount: MutableState<Int?>,
    selectedReplacementId: MutableState<Long>,
    pendingDeleteCategory: MutableState<Category?>
) {
    // Vertical centring lines up the 36 dp icon tile, the one- or two-line text and the 32 dp
    // buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 36 dp circle with an 18 dp icon, the same tile size the icon picker uses.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // Decorative icon: the category name is shown as text beside it, so it has no
            // description.
            Icon(
                imageVector = CategoryIconCatalog.getIcon(category.icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1 takes the remaining width, pushing the buttons to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = category.name,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            // isDefault only adds this label line. Neither button depends on it.
            if (category.isDefault) {
                Text(
                    text = "Стандартная",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Keyed on category so a reused row edits its current category, not an earlier one.
        val onEdit: () -> Unit = remember(category) {
            { editingCategory.value = category }
        }
        // 32 dp buttons with 16 dp icons keep the row compact.
        IconButton(
            modifier = Modifier.size(32.dp),
            onClick = onEdit
        ) {
            // This icon is the button's only content, so it needs a spoken description.
            Icon(Icons.Default.Edit, contentDescription = "Редактировать", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        
        // Deleting is only offered while another category can take over the items
        if (categories.size > 1) {
            // The keys include categories, so the lambda picks the replacement from the list that
            // is current when the tap happens. The state holders are not keys, because the caller
            // remembers them and they keep the same identity.
            val onDelete: () -> Unit = remember(coroutineScope, getItemCountForCategory, category, categories) {
                {
                    // The item count is a suspend call, so it runs in the caller's scope.
                    coroutineScope.launch {
                        // pendingDeleteCategory is set last, so whatever reacts to it already sees
                        // the count and the chosen replacement.
                        deleteAffectedCount.value = getItemCountForCategory(category.id)
                        // The first other category in list order becomes the default replacement;
                        // if no category differs by id, the previous selection is kept.
                        val replacement = categories.firstOrNull { it.id != category.id }
                        if (replacement != null) {
                            // Overwrites any replacement chosen in an earlier delete, so each
                            // delete dialog starts on the first other category. For example, with
                            // ids [4, 7, 9], deleting 4 picks 7 and deleting 7 picks 4.
                            selectedReplacementId.value = replacement.id
                        }
                        pendingDeleteCategory.value = category
                    }
                }
            }
            IconButton(
                modifier = Modifier.size(32.dp),
                onClick = onDelete
            ) {
                // A tap here only starts fetching the count. The confirmation opens once that
                // count has been stored.
                Icon(Icons.Default.Delete, contentDescription = "Удалить", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }
}
