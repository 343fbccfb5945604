/*
 * Lets the user pick, edit or create a shopping list from a modal bottom sheet. Lists are
 * re-sorted through DateUtils.sortShoppingLists on every composition, and each row's text comes
 * from DateUtils.formatListDisplay. The row whose id equals activeListId is highlighted.
 * Selecting, editing and adding only fire callbacks; the sheet does not close itself, so the
 * caller decides whether to keep composing it.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.util.DateUtils

/**
 * Выбор списка: списки по порядку DateUtils.sortShoppingLists, у каждого правка, внизу новый список.
 */
@Composable
fun ListSelectorSheet(
    lists: List<ShoppingList>,
    activeListId: Long,
    onSelectList: (ShoppingList) -> Unit,
    onAddNew: () -> Unit,
    onEditList: (ShoppingList) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Мои списки", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // weight(1f, fill = false) limits the list to the space left in the sheet without
            // stretching short lists, so the new-list button stays below the rows instead of
            // scrolling away with them.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys are list ids, which must be unique because lazy lists reject duplicate
                // keys; sorting happens here, so the caller may pass lists in any order.
                items(DateUtils.sortShoppingLists(lists), key = { it.id }) { list ->
                    val (title, subtitle) = DateUtils.formatListDisplay(list)
                    // If no list carries activeListId, for instance an id that no longer exists,
                    // no row is highlighted and none shows the check mark.
                    val isActive = list.id == activeListId
                    // Tapping anywhere on the card selects the list. The edit button inside takes
                    // its own tap, so editing does not also select.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectList(list) },
                        shape = RoundedCornerShape(16.dp),
                        color = if (isActive) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceContainer
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 16.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the active row has a leading icon, so the titles of inactive
                            // rows start further left by the icon's width.
                            if (isActive) Icon(Icons.Rounded.Check, contentDescription = "Активный список")
                            Column(modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp)) {
                                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                                if (subtitle.isNotEmpty()) {
                                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                            // The edit button's description includes the formatted title, so
                            // screen readers can tell each row's button apart.
                            IconButton(onClick = { onEditList(list) }) {
                                Icon(Icons.Rounded.Edit, contentDescription = "Изменить «$title»")
                            }
                        }
                    }
                }
            }
            FilledTonalButton(onClick = onAddNew, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.Add, contentDescription = null)
                Text("Новый список", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
