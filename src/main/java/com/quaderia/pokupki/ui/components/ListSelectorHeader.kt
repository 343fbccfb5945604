/*
 * Draws the top bar of the shopping screen: a tappable title block for the active list, action
 * buttons, and a horizontal row of date shortcut chips underneath. Title and subtitle come from
 * DateUtils.formatListDisplay. With no active list a fixed placeholder title is used and the
 * buttons that belong to a list are hidden. Every tap goes straight to a callback, so the header
 * holds no state and relies on the caller for the counts and the active list.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.util.DateUtils

/**
 * Шапка экрана покупок: активный список (нажатие открывает выбор списка), правка списка,
 * участники, уведомления и быстрые даты.
 */
@Composable
fun ListSelectorHeader(
    activeList: ShoppingList?,
    participantCount: Int,
    onDropdownClick: () -> Unit,
    onEditClick: () -> Unit,
    onParticipantsClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    unreadCount: Int,
    onShortcutSelected: (DateShortcut) -> Unit,
) {
    // Destructuring needs a pair. With activeList null the pair is ("Списки", ""), and the empty
    // subtitle then hides the second line.
    val (title, subtitle) = activeList?.let { DateUtils.formatListDisplay(it) } ?: ("Списки" to "")
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole title column, subtitle included, is the tap target that opens the list
            // chooser; the buttons beside it handle their own taps.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onDropdownClick)
            ) {
                // weight(1f, fill = false) lets a long title shrink and end in an ellipsis while
                // keeping the arrow right after the text instead of pushing it to the far edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    Icon(Icons.Rounded.ExpandMore, contentDescription = "Выбрать список")
                }
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Edit and participants act on a specific list, so they exist only while activeList is
            // non-null; the notifications button is always shown.
            if (activeList != null) {
                IconButton(onClick = onEditClick) { Icon(Icons.Rounded.Edit, contentDescription = "Изменить список") }
                IconButton(onClick = onParticipantsClick) {
                    // A count above one shows a badge and the group icon. At one or below there is
                    // no badge and the invite icon is shown instead, e.g. 1 gives PersonAdd and 3
                    // gives Group with a "3" badge.
                    BadgedBox(badge = { if (participantCount > 1) Badge { Text("$participantCount") } }) {
                        Icon(
                            if (participantCount > 1) Icons.Rounded.Group else Icons.Rounded.PersonAdd,
                            contentDescription = "Участники"
                        )
                    }
                }
            }
            IconButton(onClick = onNotificationsClick) {
                // No badge at zero, and the count is printed as is, with no upper cap.
                BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount") } }) {
                    Icon(Icons.Rounded.Notifications, contentDescription = "Уведомления")
                }
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per DateShortcut entry, in declaration order; a tap only reports the
            // shortcut, and nothing is remembered here.
            items(DateShortcut.entries) { shortcut ->
                AssistChip(onClick = { onShortcutSelected(shortcut) }, label = { Text(shortcut.label) })
            }
        }
    }
}
