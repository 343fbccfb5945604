/*
 * Draws one shopping item as a rounded card row made of a checkbox, a text column and an optional
 * photo thumbnail. The completion state changes both the card background and the title style. Each
 * author line appears only when the caller passes a non-blank name. The row, the checkbox and the
 * thumbnail each report to their own callback, and the thumbnail hands back the raw photo path,
 * the same kind of string PhotoViewerDialog accepts.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.util.ImageModelResolver

/**
 * Строка товара: отметка, название с количеством, описание, миниатюра фото и, в общих списках, кто
 * отметил товар.
 */
@Composable
fun ShoppingListItem(
    item: ShoppingItem,
    onToggleChecked: (Boolean) -> Unit,
    onItemClick: () -> Unit,
    modifier: Modifier = Modifier,
    onPhotoClick: (String) -> Unit = {},
    createdByName: String? = null,
    completedByName: String? = null,
    completedByAvatarUrl: String? = null,
) {
    // Clipping before clickable keeps the press ripple inside the rounded corners. Completed items
    // use the lower surface container colour, so done and pending rows look different.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onItemClick),
        shape = RoundedCornerShape(20.dp),
        color = if (item.isCompleted) MaterialTheme.colorScheme.surfaceContainerLow
        else MaterialTheme.colorScheme.surfaceContainer
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox shows item.isCompleted and passes the new value straight to
            // onToggleChecked, so the box changes only when the caller updates the item. The
            // semantics label includes the item name so screen readers can tell the checkboxes
            // apart.
            Checkbox(
                checked = item.isCompleted,
                onCheckedChange = onToggleChecked,
                modifier = Modifier.semantics { contentDescription = "Отметить «${item.name}»" }
            )
            // weight(1f) lets the text take the space left between the checkbox and the thumbnail.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The multiplier appears only above one: quantity 3 shows "name × 3", and quantity
                // 1 or less shows just the name.
                Text(
                    text = if (item.quantity > 1) "${item.name} × ${item.quantity}" else item.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    textDecoration = if (item.isCompleted) TextDecoration.LineThrough else null,
                    color = if (item.isCompleted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank notes are skipped, so the row does not grow by an empty line.
                if (item.note.isNotBlank()) {
                    Text(
                        item.note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // isNullOrBlank covers both a missing author name and a blank one.
                if (!createdByName.isNullOrBlank()) {
                    Text(
                        "Добавил(а): $createdByName",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (!completedByName.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The 16 dp avatar appears only when completedByAvatarUrl is non-null; the
                        // name line shows either way.
                        if (completedByAvatarUrl != null) {
                            UserAvatar(
                                userId = item.completedByUserId ?: "",
                                displayName = completedByName,
                                avatarUrl = completedByAvatarUrl,
                                size = 16.dp
                            )
                        }
                        Text(
                            "Отметил(а): $completedByName",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // No thumbnail is drawn when photoPath is null. The model is remembered per path, so
            // the resolver runs again only when the path changes.
            item.photoPath?.let { path ->
                val model = remember(path) { ImageModelResolver.resolveImageModel(path) }
                // The thumbnail has its own clickable, so a tap on it goes to onPhotoClick with
                // the unresolved path rather than to onItemClick.
                AsyncImage(
                    model = model,
                    contentDescription = "Фото «${item.name}»",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onPhotoClick(path) }
                )
            }
        }
    }
}
