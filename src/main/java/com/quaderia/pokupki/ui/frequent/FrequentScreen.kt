/*
 * Shows the frequent-items screen from FrequentViewModel's uiState: a header with the target list
 * name and an add-all button, then a spinner, an empty message or a lazy list of FrequentItemCard
 * rows. Every user action goes to the view model along with a callback, and that callback turns
 * the outcome into a message for onShowSnackbar. Removing an item offers an undo that hands the
 * removed item back to restoreFrequentItem. A photo tap stores its path in local state, and while
 * that state is set a fullscreen dialog shows the photo.
 */
package com.quaderia.pokupki.ui.frequent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.util.ImageModelResolver

/**
 * Частые покупки: товары, купленные раньше, по одному или все сразу добавляются в активный
 * список; убранный товар можно вернуть из снекбара.
 */
@Composable
fun FrequentScreen(
    viewModel: FrequentViewModel,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    // Set by a photo tap; the viewer is shown while it holds a path.
    val activePhotoViewPath = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 8.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Частые покупки", style = MaterialTheme.typography.headlineSmall)
                uiState.activeListName?.let {
                    Text("Добавляются в «$it»", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Shown whenever there are items, including during a reload when isLoading is true but
            // the old items are still in uiState.
            if (uiState.items.isNotEmpty()) {
                // list is the name of the list the items went into, or null: for list Дом the
                // message reads «Все товары добавлены в «Дом»», and with null the «в ...» part is
                // dropped.
                FilledTonalButton(onClick = {
                    viewModel.addAllFrequentItems { list ->
                        onShowSnackbar(if (list != null) "Все товары добавлены в «$list»" else "Все товары добавлены", null, null)
                    }
                }) { Text("Добавить все") }
            }
        }

        when {
            // Loading is checked before emptiness, so the empty message never flashes before the
            // first load finishes.
            uiState.isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            uiState.items.isEmpty() -> Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    "Здесь появятся товары, которые вы уже покупали",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            else -> {
                val items = uiState.items
                // The 128dp bottom padding leaves room after the last card, so it can scroll up
                // away from the bottom edge.
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 128.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys must be unique within the list, so two items with the same
                    // normalizedName cannot be shown together here. The lookups only pass elements
                    // of items, which are non-null, so it!! holds. The key also lets animateItem
                    // follow a card when its position changes. contentType is null for every row,
                    // so any row's composition can be reused for another.
                    items(
                        count = items.size,
                        key = FrequentItemKeyLookup({ it!!.normalizedName }, items),
                        contentType = FrequentItemContentTypeLookup({ null }, items)
                    ) { index ->
                        // Throws IndexOutOfBoundsException if index is outside items.
                        val item: FrequentItem = items[index]

                        // Callbacks are remembered and rebuilt only when their captured values change
                        val onAddToList: () -> Unit = remember(viewModel, item, onShowSnackbar) {
                            {
                                // For name Молоко and list Дом the snackbar reads «Молоко»
                                // добавлен в «Дом»; with a null list it ends after добавлен.
                                viewModel.addFrequentItem(item) { name, list ->
                                    onShowSnackbar(if (list != null) "«$name» добавлен в «$list»" else "«$name» добавлен", null, null)
                                }
                            }
                        }
                        val onRemove: () -> Unit = remember(viewModel, item, onShowSnackbar) {
                            {
                                // The Отмена action passes back the same removed object the view
                                // model reported, so exactly that item is restored.
                                viewModel.removeFrequentItem(item) { removed ->
                                    onShowSnackbar("«${removed.displayName}» убран из частых", "Отмена") {
                                        viewModel.restoreFrequentItem(removed)
                                    }
                                }
                            }
                        }
                        // No change check: the remembered callback always keeps the first
                        // activePhotoViewPath it was built with.
                        val onPhotoClick: (String) -> Unit = remember { { path -> activePhotoViewPath.value = path } }

                        // animateItem is passed as the card's modifier so additions, removals and
                        // reorders animate inside the list.
                        FrequentItemCard(
                            item,
                            onAddToList,
                            onRemove,
                            onPhotoClick,
                            Modifier.animateItem()
                        )
                    }
                }
            }
        }
    }

    // The viewer is composed outside the Column, so it appears whichever branch of the when is
    // active. The path is kept with plain remember, so an open viewer closes when the activity is
    // recreated.
    activePhotoViewPath.value?.let { path ->
        FrequentPhotoViewer(path) { activePhotoViewPath.value = null }
    }
}

/** Фото частого товара во весь экран; нажатие или «назад» закрывают его. */
@Composable
private fun FrequentPhotoViewer(path: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower default; ContentScale.Fit keeps the whole photo visible, and a tap
    // anywhere on it closes the viewer.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AsyncImage(
            model = ImageModelResolver.resolveImageModel(path, PokupkiApp.getInstance().photoStorageManager.getPhotosDir()),
            contentDescription = "Фото товара",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss)
        )
    }
}
