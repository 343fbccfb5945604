/*
 * Builds the add/edit screen for a single shopping item as a stateless view over
 * `AddEditViewModel`. The screen reads one `uiState` flow and forwards every edit, save, delete,
 * photo and list action back to the view model. Actions that leave the screen pass
 * `onNavigateBack` (and `onShowSnackbar`, where a message is shown) as callbacks, so the view
 * model decides whether navigation happens. Camera, photo viewer, duplicate and discard overlays
 * are driven by flags in `uiState`. The list sheet, list dialogs and quantity dialog are driven by
 * local `remember` flags. The private composables below only lay out one form section each and
 * report user input through lambdas.
 */
package com.quaderia.pokupki.ui.addedit

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.ui.components.AddEditListDialog
import com.quaderia.pokupki.ui.components.ConfirmationDialog
import com.quaderia.pokupki.ui.components.DuplicatePromptDialog
import com.quaderia.pokupki.ui.components.FloatingCameraModal
import com.quaderia.pokupki.ui.components.ListSelectorSheet
import com.quaderia.pokupki.ui.components.PhotoViewerDialog
import com.quaderia.pokupki.ui.components.QuantityInputDialog
import com.quaderia.pokupki.util.CategoryIconCatalog
import com.quaderia.pokupki.util.DateUtils
import com.quaderia.pokupki.util.ImageModelResolver

/**
 * Top-level screen. Callers supply the view model and two callbacks: `onNavigateBack` pops the
 * screen, and `onShowSnackbar` shows the text that the view model hands to its completion
 * callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEditScreen(
    viewModel: AddEditViewModel,
    onNavigateBack: () -> Unit,
    onShowSnackbar: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The `State` holder is kept separately from the delegated `uiState` so that the save button
    // label can receive the holder itself rather than an unwrapped snapshot.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    val focusManager = LocalFocusManager.current
    // The form column scrolls vertically, so all sections stay reachable on short screens or when
    // the keyboard takes up space.
    val scrollState = rememberScrollState()
    
    // State management for menus/dialogs
    var showListSelector by remember { mutableStateOf(false) }
    // These overlay flags live only in this composition, not in the view model. Plain `remember`
    // does not survive activity recreation, so an open list dialog or quantity dialog closes after
    // a configuration change.
    var showNewListDialog by remember { mutableStateOf(false) }
    var showQuantityDialog by remember { mutableStateOf(false) }
    // A non-null value means the edit-list dialog is open for that list; setting it back to null
    // closes the dialog.
    var editingList by remember { mutableStateOf<ShoppingList?>(null) }

    // Uses the system photo picker. The result is null when the user cancels, and in that case
    // nothing reaches the view model.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            // Only a picked URI is forwarded; it is up to the view model to turn it into the
            // stored `photoPath`.
            viewModel.onGalleryPhotoPicked(uri)
        }
    }

    // Intercept physical back buttons
    BackHandler(enabled = true) {
        // The system back gesture goes through the same view-model check as the toolbar arrow. The
        // screen is popped only if the view model calls the lambda; otherwise it can raise
        // `showDiscardDialog` instead.
        viewModel.onBackClick {
            // Navigation runs only when the view model invokes this callback, so skipping the call
            // keeps the user on the screen.
            onNavigateBack()
        }
    }

    // `imePadding` shrinks the scaffold above the soft keyboard, so the focused field and the
    // scrolling column are not hidden behind it.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            TopAppBar(
                title = { 
                    Text(
                        text = if (uiState.isEditMode) "Редактировать товар" else "Добавить товар",
                        fontWeight = FontWeight.Bold
                    ) 
                },
                navigationIcon = {
                    IconButton(onClick = {
                        viewModel.onBackClick { onNavigateBack() }
                    }) {
                        // Same path as the hardware back button, so both exits behave identically.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    // Only a stored item can be deleted; the view model ignores a new one.
                    if (uiState.isEditMode) {
                        // Deletion completes through a callback that receives a message; the
                        // snackbar is shown before popping so it appears on the screen underneath.
                        IconButton(onClick = {
                            viewModel.deleteCurrentItem { msg ->
                                onShowSnackbar(msg)
                                onNavigateBack()
                            }
                        }) {
                            // This icon appears only in edit mode, as the `isEditMode` check above
                            // decides.
                            Icon(Icons.Filled.Delete, contentDescription = "Удалить товар")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. Товар (Item Input Card)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keyboard Done always clears focus, but it saves only when the name has
                // non-whitespace text. For example, a name of "  " just closes the keyboard, while
                // "молоко" goes through `onSaveClick` like the button does. This check reads the
                // `uiState` captured at the last recomposition.
                ItemInputCard(
                    value = uiState.name,
                    error = uiState.nameError,
                    onValueChange = { viewModel.onNameChange(it) },
                    onDone = {
                        focusManager.clearFocus()
                        if (uiState.name.isNotBlank()) {
                            // The save result comes back as a message; showing it and then leaving
                            // mirrors the Save button path below.
                            viewModel.onSaveClick { msg ->
                                onShowSnackbar(msg)
                                // Runs only if the view model invokes the completion callback,
                                // which is not the case while it shows the duplicate prompt
                                // instead.
                                onNavigateBack()
                            }
                        }
                    }
                )
            }

            // 2. Описание (Free-form Description Card)
            DescriptionCard(
                description = uiState.note,
                onDescriptionChange = { viewModel.onNoteChange(it) }
            )

            // 3. Количество (Quantity Selector)
            QuantitySelector(
                quantity = uiState.quantity,
                onDecrement = { viewModel.onDecrementQuantity() },
                onIncrement = { viewModel.onIncrementQuantity() },
                onSetQuantity = { showQuantityDialog = true }
            )

            // 4. Список (List/Category Selector)
            val activeList = uiState.availableLists.find { it.id == uiState.listId }
            // If listId matches none of availableLists, for example before lists load, the
            // selector falls back to this default name.
            ListCategorySelector(
                activeListName = activeList?.let { DateUtils.formatListDisplay(it).first } ?: "Продукты",
                onClick = { showListSelector = true }
            )

            // Категория
            CategorySelector(
                categories = uiState.categories,
                selectedId = uiState.categoryId,
                onSelect = { viewModel.onCategoryChange(it) }
            )

            // 5. Фото (Photo & Camera Card)
            PhotoCameraCard(
                path = uiState.photoPath,
                onCameraClick = { viewModel.openCamera() },
                onGalleryClick = {
                    galleryLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                onRemovePhoto = { viewModel.onDeletePhoto() },
                onPhotoClick = { path -> viewModel.openFullScreenPhoto(path) }
            )

            // Save is gated by `isSaveEnabled` from state, not by a local check. Focus is cleared
            // first so the keyboard closes before the screen can be popped.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    viewModel.onSaveClick { msg ->
                        onShowSnackbar(msg)
                        // The message from the view model is shown first, then the screen is left.
                        onNavigateBack()
                    }
                },
                enabled = uiState.isSaveEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
            ) {
                // Receives the `State` holder, not the value, so the label reads the current state
                // itself.
                AddEditButtonLabel(uiStateState)
            }

            // Extra empty space after the save button so it can be scrolled clear of the bottom
            // edge.
            Spacer(modifier = Modifier.height(56.dp))
        }
    }

    // --- OVERLAYS & DIALOGS ---
    
    // 1. Camera capture
    if (uiState.showCameraCapture) {
        // Shown while `showCameraCapture` is true in state. Both outcomes go back to the view
        // model, which owns that flag, so the modal closes only when the view model clears it.
        FloatingCameraModal(
            onPhotoCaptured = { viewModel.onPhotoCaptured(it) },
            onDismiss = { viewModel.closeCamera() }
        )
    }

    // 2. Full-screen Photo Viewer
    uiState.fullScreenPhotoViewPath?.let { path ->
        PhotoViewerDialog(
            photoUrl = path,
            onDismiss = { viewModel.closeFullScreenPhoto() }
        )
    }

    // 3. Duplicate Prompt
    uiState.duplicateItem?.let { existing ->
        DuplicatePromptDialog(
            itemName = existing.name,
            existingQuantity = existing.quantity,
            newQuantity = uiState.quantity,
            onMerge = {
                viewModel.onMergeDuplicate { msg ->
                    onShowSnackbar(msg)
                    // Merging the new quantity into the existing item ends like a normal save:
                    // show the message, then leave. Cancelling from this dialog instead only asks
                    // the view model to clear `duplicateItem` and keeps the form open.
                    onNavigateBack()
                }
            },
            onKeepBoth = {
                viewModel.onForceSave { msg ->
                    onShowSnackbar(msg)
                    // Keeping both items saves through `onForceSave`, which, by its name and
                    // placement, bypasses the duplicate check that raised this prompt.
                    onNavigateBack()
                }
            },
            onCancel = { viewModel.dismissDuplicateDialog() }
        )
    }

    // 4. Discard Confirmation
    if (uiState.showDiscardDialog) {
        // The discard prompt is raised by the view model, typically from `onBackClick`. Confirming
        // passes the navigation callback to `confirmDiscard`. Dismissing calls
        // `dismissDiscardDialog` and stays on the form.
        ConfirmationDialog(
            title = "Отменить изменения?",
            message = "Все несохраненные данные будут потеряны.",
            confirmText = "Отменить",
            dismissText = "Остаться",
            isDangerous = true,
            onConfirm = { viewModel.confirmDiscard { onNavigateBack() } },
            onDismiss = { viewModel.dismissDiscardDialog() }
        )
    }

    // 5. List Selection Bottom Sheet
    if (showListSelector) {
        // Choosing a list only updates the item's `listId` through the view model. "Add" and
        // "edit" close the sheet before opening a list dialog, so the sheet and a list dialog are
        // not shown together from those paths.
        ListSelectorSheet(
            lists = uiState.availableLists,
            activeListId = uiState.listId,
            onSelectList = { selected ->
                viewModel.onListChange(selected.id)
            },
            onAddNew = {
                showListSelector = false
                showNewListDialog = true
            },
            onEditList = { list ->
                showListSelector = false
                editingList = list
            },
            onDismiss = { showListSelector = false }
        )
    }

    // 6. Create New List AlertDialog
    if (showNewListDialog) {
        // Passing `list = null` opens the dialog in create mode. The returned list is handed to
        // the view model, and the local flag is cleared right away without waiting for the save to
        // finish.
        AddEditListDialog(
            list = null,
            onSave = { newList ->
                viewModel.createNewList(newList)
                showNewListDialog = false
            },
            onDismiss = { showNewListDialog = false }
        )
    }

    // 7. Edit Existing List AlertDialog
    editingList?.let { listToEdit ->
        AddEditListDialog(
            list = listToEdit,
            onSave = { updatedList ->
                viewModel.saveExistingList(updatedList)
                editingList = null
            },
            onDelete = { _ ->
                viewModel.deleteExistingList(listToEdit)
                editingList = null
            },
            onDismiss = { editingList = null }
        )
    }

    // 8. Manual Quantity input dialog
    if (showQuantityDialog) {
        // The dialog is seeded with the current quantity. The confirmed value goes to
        // `onSetQuantity`, and the dialog closes whether it is confirmed or dismissed.
        QuantityInputDialog(
            currentQuantity = uiState.quantity,
            onConfirm = {
                viewModel.onSetQuantity(it)
                showQuantityDialog = false
            },
            onDismiss = { showQuantityDialog = false }
        )
    }
}

/**
 * Name field. The error text becomes `supportingText`, and `isError` is true exactly when `error`
 * is non-null. A null error passes a null slot, so no space is reserved under the field.
 */
@Composable
private fun ItemInputCard(
    value: String,
    error: String?,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit
) {
    // `singleLine` with `ImeAction.Done` makes the keyboard's action key call `onDone` instead of
    // inserting a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Товар") },
        placeholder = { Text("Например, молоко") },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(16.dp)
    )
}

/**
 * Free-form note field. It starts at two lines and grows up to five, then scrolls inside the
 * field.
 */
@Composable
private fun DescriptionCard(description: String, onDescriptionChange: (String) -> Unit) {
    OutlinedTextField(
        value = description,
        onValueChange = onDescriptionChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Описание") },
        placeholder = { Text("Марка, объём, пожелания…") },
        minLines = 2,
        maxLines = 5,
        shape = RoundedCornerShape(16.dp)
    )
}

/**
 * Shared container for every titled section. It puts the title above `content` with 8dp spacing on
 * the `surfaceContainer` color.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/**
 * Quantity row. The number is also a button that opens the manual input dialog via
 * `onSetQuantity`.
 */
@Composable
private fun QuantitySelector(
    quantity: Int,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    onSetQuantity: () -> Unit
) {
    SectionCard("Количество") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled at 1, so this button can never request a quantity below 1. At quantity 2,
            // one tap asks for 1 and then the button disables.
            FilledTonalIconButton(onClick = onDecrement, enabled = quantity > 1) {
                Icon(Icons.Filled.Remove, contentDescription = "Меньше")
            }
            TextButton(onClick = onSetQuantity, modifier = Modifier.weight(1f)) {
                Text("$quantity шт.", style = MaterialTheme.typography.titleLarge)
            }
            // No upper bound is enforced here; any limit has to come from the view model.
            FilledTonalIconButton(onClick = onIncrement) {
                Icon(Icons.Filled.Add, contentDescription = "Больше")
            }
        }
    }
}

/**
 * Shows the resolved list name as a dropdown-style button. The button does not open a menu itself;
 * it only reports the click.
 */
@Composable
private fun ListCategorySelector(activeListName: String, onClick: () -> Unit) {
    SectionCard("Список") {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            // The text takes all leftover width, which pushes the arrow icon to the end of the
            // button.
            Text(activeListName, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "Выбрать список")
        }
    }
}

/**
 * Category chips that wrap onto new lines when the row is full.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategorySelector(categories: List<Category>, selectedId: Long, onSelect: (Long) -> Unit) {
    SectionCard("Категория") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are sorted by `sortOrder` on every recomposition, not in list order. For
            // example, categories with sortOrder 3, 1, 2 appear as 1, 2, 3. If `selectedId`
            // matches no category, no chip is shown as selected.
            categories.sortedBy { it.sortOrder }.forEach { category ->
                FilterChip(
                    selected = category.id == selectedId,
                    onClick = { onSelect(category.id) },
                    label = { Text(category.name) },
                    leadingIcon = { Icon(CategoryIconCatalog.getIcon(category.icon), null, Modifier.size(18.dp)) }
                )
            }
        }
    }
}

/**
 * Photo section. A preview is shown only when `path` is non-null; the camera and gallery buttons
 * are always present.
 */
@Composable
private fun PhotoCameraCard(
    path: String?,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onRemovePhoto: () -> Unit,
    onPhotoClick: (String) -> Unit
) {
    SectionCard("Фото") {
        if (path != null) {
            // Keyed on `path`, so the image model is resolved again only when the photo path
            // changes, not on every recomposition.
            val model = remember(path) { ImageModelResolver.resolveImageModel(path) }
            // Cropped to a fixed 180dp height. Tapping the preview reports the raw `path` string,
            // not the resolved model.
            AsyncImage(
                model = model,
                contentDescription = "Фото товара",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { onPhotoClick(path) }
            )
        }
        // The icons carry no content description because the text next to each one already labels
        // the button.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCameraClick) {
                Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                Text("Камера", modifier = Modifier.padding(start = 6.dp))
            }
            OutlinedButton(onClick = onGalleryClick) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
                Text("Галерея", modifier = Modifier.padding(start = 6.dp))
            }
            // The remove button exists only when there is a photo to remove.
            if (path != null) {
                IconButton(onClick = onRemovePhoto) {
                    Icon(Icons.Filled.Delete, contentDescription = "Удалить фото")
                }
            }
        }
    }
}
