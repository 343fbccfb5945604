/*
 * Draws one frequent item as a card row: an optional square photo, the name with a summary line,
 * and add-to-list and remove icon buttons. The card changes no state itself and only reports taps
 * through its callbacks. The photo tap passes the stored path, not the resolved image model, so
 * whoever receives it resolves the path again.
 */
package com.quaderia.pokupki.ui.frequent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddShoppingCart
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.util.ImageModelResolver

/**
 * Частый товар: фото (нажатие открывает его), название, сколько раз куплен, и две кнопки —
 * добавить в список ([onAddToList]) и убрать из частых ([onRemove]).
 */
@Composable
fun FrequentItemCard(
    item: FrequentItem,
    onAddToList: () -> Unit,
    onRemove: () -> Unit,
    onPhotoClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without a photo path no image slot is drawn, so the text column starts at the card's
            // left padding. With one, clip comes before background and clickable, so the grey fill
            // and the tap ripple both follow the rounded corners.
            item.photoPath?.let { path ->
                AsyncImage(
                    model = ImageModelResolver.resolveImageModel(path, PokupkiApp.getInstance().photoStorageManager.getPhotosDir()),
                    contentDescription = "Фото «${item.displayName}»",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { onPhotoClick(path) }
                )
            }
            // weight(1f) gives the text all the width the image and buttons leave, which keeps the
            // two buttons pinned to the right end.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.displayName, style = MaterialTheme.typography.titleMedium)
                // Example: category Овощи, lastQuantity 3 and usageCount 7 give «Овощи · 3 шт ·
                // куплено раз: 7».
                Text(
                    "${item.lastCategory} · ${item.lastQuantity} шт · куплено раз: ${item.usageCount}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Each button's description names the item, so a screen reader can tell apart the
            // buttons of different cards.
            IconButton(onClick = onAddToList) {
                Icon(Icons.Rounded.AddShoppingCart, contentDescription = "Добавить «${item.displayName}» в список", tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onRemove) {
                Icon(Icons.Rounded.DeleteOutline, contentDescription = "Убрать «${item.displayName}» из частых")
            }
        }
    }
}
