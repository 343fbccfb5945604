/*
 * Shows the active shopping list: a list picker header, search, category chips, and the items in a
 * lazy list that is either grouped by category or flat, with a collapsible completed section
 * below. State comes from PurchasesViewModel.uiState, and user actions go back to view-model
 * methods. Sheets and dialogs are driven by two kinds of state: local remember flags (list
 * selector, add or edit list, all categories, delete completed, photo viewer) and view-model
 * fields (pendingDeleteItem, showShareDialog, showParticipantsDialog, share messages). Results go
 * to the user through the caller's onShowSnackbar. Deleting an item is a two-step flow:
 * requestDelete, then confirmDelete or dismissDelete, with restoreItem offered as the snackbar
 * undo.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.theme.fabShape
import com.quaderia.pokupki.theme.pillShape
import com.quaderia.pokupki.ui.components.AddEditListDialog
import com.quaderia.pokupki.ui.components.AllCategoriesSheet
import com.quaderia.pokupki.ui.components.CategoryChipRow
import com.quaderia.pokupki.ui.components.ConfirmationDialog
import com.quaderia.pokupki.ui.components.EmptyState
import com.quaderia.pokupki.ui.components.IncomingListInvitationBanner
import com.quaderia.pokupki.ui.components.ListParticipantsBottomSheet
import com.quaderia.pokupki.ui.components.ListSelectorHeader
import com.quaderia.pokupki.ui.components.ListSelectorSheet
import com.quaderia.pokupki.ui.components.PhotoViewerDialog
import com.quaderia.pokupki.ui.components.ShareListBottomSheet
import com.quaderia.pokupki.ui.components.ShoppingListItem
import com.quaderia.pokupki.util.CategoryIconCatalog

/**
 * Entry point of the screen. onNavigateToAdd gets a list id and onNavigateToEdit gets an item id.
 * onShowSnackbar takes a message, an optional action label and an optional action; the action is
 * passed as null whenever there is no label.
 */
@Composable
fun PurchasesScreen(
    onNavigateToAdd: (listId: Long) -> Unit,
    onNavigateToEdit: (itemId: Long) -> Unit,
    onNotifications: () -> Unit = {},
    viewModel: PurchasesViewModel,
    onShowSnackbar: (message: String, actionLabel: String?, onAction: (() -> Unit)?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The State holder is kept as well as the delegated value, because several row handlers and
    // CategoryHeaderItem receive uiStateState itself rather than the snapshot read during this
    // composition.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    // The count starts at 0 until the repository's flow emits its first value, so the badge begins
    // empty.
    val unreadCount by PokupkiApp.getInstance().notificationRepository.getUnreadCount().collectAsState(initial = 0)
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current

    // Kept as a State holder for the same reason as uiStateState: the PhotoPathHandler and
    // GroupedPhotoPathHandler instances get photoViewerUrlState, while this screen reads and
    // clears it through the photoViewerUrl delegate.
    val photoViewerUrlState = remember { mutableStateOf<String?>(null) }
    var photoViewerUrl by photoViewerUrlState
    // These flags use remember, not rememberSaveable, so open sheets and dialogs are lost whenever
    // this composable leaves composition.
    var showListSelectorSheet by remember { mutableStateOf(false) }
    var showAddListDialog by remember { mutableStateOf(false) }
    var editingList by remember { mutableStateOf<ShoppingList?>(null) }
    var showAllCategories by remember { mutableStateOf(false) }
    // Starts as true, so the completed section opens expanded each time the screen is composed
    // anew.
    var completedExpanded by remember { mutableStateOf(true) }
    var showDeleteCompletedDialog by remember { mutableStateOf(false) }

    // Keyed on the view model, so the id is read once per view-model instance rather than on every
    // recomposition.
    val currentUserId = remember(viewModel) {
        viewModel.currentUserId
    }
    // A list counts as shared if any of three things holds: the isShared flag is set, familyId is
    // non-blank, or more than one participant is loaded. With no active list, all three are false:
    // null == true is false, and a null familyId is "null or blank", so its negation is false.
    val activeListForCompletion = uiState.activeList
    val activeListIsShared = activeListForCompletion?.isShared == true ||
        !activeListForCompletion?.familyId.isNullOrBlank() ||
        uiState.activeListParticipants.size > 1

    // Name and avatar of whoever completed the item; only shown for shared lists
    val participantNameForCompletion = { item: ShoppingItem ->
        if (!activeListIsShared || !item.isCompleted || item.completedByUserId == null) {
            // A pair of nulls means the row shows no completer name or avatar.
            null to null
        } else if (item.completedByUserId == currentUserId) {
            "вы" to null
        } else {
            // Loaded list participants are checked before the user's family members. A matching
            // participant wins, and its display name falls back to the username when blank. Any
            // other user id gets the generic label with no avatar.
            val participant = uiState.activeListParticipants
                .firstOrNull { it.user.id == item.completedByUserId }
            val familyMember = uiState.myFamilyMembers
                .firstOrNull { it.userId == item.completedByUserId }
            when {
                participant != null ->
                    participant.user.displayName.ifBlank { participant.user.username } to
                        participant.user.avatarUrl
                familyMember != null ->
                    familyMember.displayName.ifBlank { familyMember.username } to
                        familyMember.avatarUrl
                else -> "участник" to null
            }
        }
    }

    // The Box lets the floating button sit on top of the column at the bottom end, rather than
    // taking space in the layout.
    Box(modifier = modifier.fillMaxSize()) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 8.dp)
        ) {

            // ═══════════════ INCOMING INVITATION BANNERS ═══════════════
            IncomingListInvitationBanner(
                invitations = uiState.incomingInvitations,
                onAccept = { id -> viewModel.acceptInvitation(id) },
                onDecline = { id -> viewModel.declineInvitation(id) }
            )

            // Header for the active list. The dropdown opens the local selector sheet, and edit
            // puts the active list into editingList, which opens the edit dialog further down.
            ListSelectorHeader(
                activeList = uiState.activeList,
                participantCount = if (uiState.activeListParticipants.isNotEmpty()) {
                    uiState.activeListParticipants.size
                } else {
                    (uiState.activeList?.participantCount ?: 1).coerceAtLeast(1)
                },
                onDropdownClick = { showListSelectorSheet = true },
                onEditClick = { editingList = uiState.activeList },
                onParticipantsClick = {
                    val active = uiState.activeList
                    val hasSharing = active?.isShared == true || uiState.activeListParticipants.size > 1
                    if (hasSharing) viewModel.openParticipantsDialog()
                    else viewModel.openShareDialog()
                },
                onNotificationsClick = onNotifications,
                unreadCount = unreadCount,
                onShortcutSelected = { viewModel.onDateShortcut(it) },
            )

            // ═══════════════ SEARCH — pill OutlinedTextField ═══════════════
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                // Fully controlled by the view model: each keystroke goes to onSearchQueryChange,
                // and the text shown is always uiState.searchQuery.
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = { viewModel.onSearchQueryChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text("Поиск по списку покупок…", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    },
                    leadingIcon = {
                        Icon(Icons.Rounded.Search, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    },
                    trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                        {
                            // Clearing sends an empty query through the same path as typing. The
                            // clear icon then disappears, because trailingIcon is null for an
                            // empty query.
                            IconButton(onClick = { viewModel.onSearchQueryChange("") }) {
                                Icon(Icons.Rounded.Close, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    } else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                    singleLine = true,
                    shape = pillShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                )
            }

            // ═══════════════ CATEGORY CHIPS ═══════════════
            CategoryChipRow(
                selected = uiState.selectedCategory,
                onSelect = { viewModel.onCategorySelect(it) },
                categories = uiState.categories,
                onShowAll = { showAllCategories = true },
            )

            // ═══════════════ CONTENT ═══════════════
            when {
                // This check runs before the no-results case so that a truly empty list gets its
                // own message. It applies only when there are no items at all, no query, and the
                // "Все" category selected. If a filter is active, the screen falls through to the
                // no-results state instead.
                uiState.totalCount == 0 && uiState.searchQuery.isEmpty() && uiState.selectedCategory == "Все" -> {
                    EmptyState(
                        icon = Icons.Rounded.ShoppingBag,
                        title = "Список пуст",
                        subtitle = "Добавьте товары, чтобы не забыть их в магазине.",
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // Reached when the list has items (or a filter is active) but nothing is left to
                // show. Note that only items is checked here, even though the rows below come from
                // groupedItems or incompleteItems.
                uiState.items.isEmpty() -> {
                    EmptyState(
                        icon = Icons.Rounded.SearchOff,
                        title = "Ничего не найдено",
                        subtitle = "Попробуйте изменить запрос",
                        modifier = Modifier.fillMaxSize()
                    )
                }
                else -> {
                    // The 180 dp bottom padding lets the last rows scroll clear of the floating
                    // button, which sits 100 dp above the navigation bar and is 56 dp tall.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 180.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both modes feed a single LazyColumn, so every key must be unique across
                        // headers, grouped rows, flat rows and completed rows; Compose rejects
                        // duplicate keys. Category headers use "header_" plus the category name,
                        // so each category in groupedItems must be distinct.
                        if (uiState.groupByCategory) {
                            uiState.groupedItems.forEach { (category, items) ->
                                item(key = "header_$category") { CategoryHeaderItem(category, uiStateState)(this) }
                                // Uses the index-based items overload, with key and contentType
                                // objects built from the same items list, so row keys follow item
                                // ids.
                                items(
                                    items.size,
                                    key = PurchasesGroupedItemKey({ it.id }, items),
                                    contentType = PurchasesGroupedItemContentType(PurchasesGroupedItemDefaultContentType, items)
                                ) { index ->
                                    val item = items[index]
                                    // Recomputed per row on each composition, so changes to loaded
                                    // participants or family members show up in the labels without
                                    // further wiring.
                                    val completedBy = participantNameForCompletion(item)
                                    // animateItem relies on the stable keys above to animate rows
                                    // moving between positions or sections.
                                    Box(modifier = Modifier.animateItem()) {
                                        SwipeableShoppingItem(
                                            item = item,
                                            isReadOnly = uiState.isReadOnly,
                                            onToggle = GroupedToggleCheckedHandler(onShowSnackbar, context, viewModel, item, uiStateState),
                                            onDelete = { viewModel.requestDelete(item) },
                                            onEdit = GroupedItemClickAction(onNavigateToEdit, item, onShowSnackbar, uiStateState),
                                            onPhotoClick = GroupedPhotoPathHandler(photoViewerUrlState),
                                            completedByName = completedBy.first,
                                            completedByAvatarUrl = completedBy.second,
                                        )
                                    }
                                }
                            }
                        } else {
                            // In flat mode, only incomplete items go here. Completed ones are
                            // rendered by the completed section below, which is why the toggle
                            // handler is the same one used there.
                            val items = uiState.incompleteItems
                            items(
                                items.size,
                                key = PurchasesItemKey({ it.id }, items),
                                contentType = PurchasesItemContentType(PurchasesItemDefaultContentType, items)
                            ) { index ->
                                val item = items[index]
                                val completedBy = participantNameForCompletion(item)
                                Box(modifier = Modifier.animateItem()) {
                                    SwipeableShoppingItem(
                                        item = item,
                                        isReadOnly = uiState.isReadOnly,
                                        onToggle = ToggleCheckedHandler(onShowSnackbar, context, viewModel, item, uiStateState),
                                        onDelete = { viewModel.requestDelete(item) },
                                        onEdit = ItemClickAction(onNavigateToEdit, item, onShowSnackbar, uiStateState),
                                        onPhotoClick = PhotoPathHandler(photoViewerUrlState),
                                        completedByName = completedBy.first,
                                        completedByAvatarUrl = completedBy.second,
                                    )
                                }
                            }
                        }

                        // The completed header appears only when at least one item is completed and
                        // the setting shows completed items. The whole section disappears otherwise.
                        if (uiState.showCompleted && uiState.completedItems.isNotEmpty()) {
                            // A fixed key keeps the header's identity stable while the section is
                            // folded or unfolded.
                            item(key = "header_completed_section") {
                                CompletedSectionHeader(
                                    count = uiState.completedItems.size,
                                    total = uiState.totalCount,
                                    expanded = completedExpanded,
                                    onToggle = { completedExpanded = !completedExpanded },
                                    onDeleteCompleted = if (uiState.isReadOnly) null else {
                                        { showDeleteCompletedDialog = true }
                                    },
                                )
                            }
                            // When folded, only the header stays. Its count still reports every
                            // completed item.
                            if (completedExpanded) {
                                // Keyed directly by item id. Completed ids therefore must not
                                // clash with the ids used by the incomplete rows above.
                                items(uiState.completedItems, key = { it.id }) { item ->
                                    val completedBy = participantNameForCompletion(item)
                                    Box(modifier = Modifier.animateItem()) {
                                        SwipeableShoppingItem(
                                            item = item,
                                            isReadOnly = uiState.isReadOnly,
                                            onToggle = ToggleCheckedHandler(onShowSnackbar, context, viewModel, item, uiStateState),
                                            onDelete = { viewModel.requestDelete(item) },
                                            onEdit = ItemClickAction(onNavigateToEdit, item, onShowSnackbar, uiStateState),
                                            onPhotoClick = PhotoPathHandler(photoViewerUrlState),
                                            completedByName = completedBy.first,
                                            completedByAvatarUrl = completedBy.second,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The add button exists only for writable lists. With no active list, onNavigateToAdd gets
        // 0L as the list id.
        if (!uiState.isReadOnly) {
            ExtendedFloatingActionButton(
                onClick = { onNavigateToAdd(uiState.activeList?.id ?: 0L) },
                icon = { Icon(Icons.Rounded.Add, "Добавить") },
                text = { Text("Добавить") },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 100.dp)
                    .height(56.dp),
                shape = fabShape,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 3.dp, pressedElevation = 6.dp)
            )
        }
    }

    // ═══════════════ BOTTOM SHEETS / DIALOG ═══════════════
    
    if (showListSelectorSheet) {
        // With no active list, the selector gets 1L as the active id. Choosing a list calls
        // switchList but does not reset showListSelectorSheet, so closing the sheet depends on
        // onDismiss. Adding or editing closes the sheet first, so only one surface is open at a
        // time.
        ListSelectorSheet(
            lists = uiState.allLists,
            activeListId = uiState.activeList?.id ?: 1L,
            onSelectList = { viewModel.switchList(it) },
            onAddNew = {
                showListSelectorSheet = false
                showAddListDialog = true
            },
            onEditList = { 
                showListSelectorSheet = false
                editingList = it 
            },
            onDismiss = { showListSelectorSheet = false }
        )
    }

    // New-list dialog. The snackbar names the title the user entered, or "Новый список" when the
    // title is null.
    if (showAddListDialog) {
        AddEditListDialog(
            list = null,
            onSave = { newList ->
                viewModel.createList(newList)
                showAddListDialog = false
                onShowSnackbar("Список «${newList.title ?: "Новый список"}» создан", null, null)
            },
            onDismiss = { showAddListDialog = false }
        )
    }

    // The edit dialog is open while editingList is non-null. Save, delete and dismiss all reset it
    // to null, which closes the dialog.
    editingList?.let { list ->
        AddEditListDialog(
            list = list,
            onSave = { updatedList ->
                viewModel.updateList(updatedList)
                editingList = null
                onShowSnackbar("Список обновлён", null, null)
            },
            onDelete = { listId ->
                viewModel.deleteList(listId)
                editingList = null
                onShowSnackbar("Список удалён", null, null)
            },
            onDismiss = { editingList = null }
        )
    }

    // Selecting a category here does not close the sheet; only onDismiss clears showAllCategories.
    if (showAllCategories) {
        AllCategoriesSheet(
            categories = uiState.categories,
            selected = uiState.selectedCategory,
            onSelect = { viewModel.onCategorySelect(it) },
            onDismiss = { showAllCategories = false }
        )
    }

    // ═══════════════ DELETE CONFIRMATION DIALOG ═══════════════
    uiState.pendingDeleteItem?.let { itemToDelete ->
        ConfirmationDialog(
            title = "Удалить товар?",
            message = "Товар и прикреплённая фотография будут удалены.",
            confirmText = "Удалить",
            dismissText = "Отмена",
            isDangerous = true,
            onConfirm = {
                viewModel.confirmDelete()
                onShowSnackbar("«${itemToDelete.name}» удален", "Отмена") {
                    // itemToDelete is captured when the dialog is composed, so the undo action
                    // still has the item after confirmDelete clears the pending state.
                    viewModel.restoreItem(itemToDelete)
                }
            },
            onDismiss = { viewModel.dismissDelete() }
        )
    }

    // Bulk removal of completed items. The dialog closes right after deleteCompletedItems is
    // called.
    if (showDeleteCompletedDialog) {
        ConfirmationDialog(
            title = "Удалить выполненные?",
            message = "Все отмеченные товары этого списка будут удалены.",
            confirmText = "Удалить",
            dismissText = "Отмена",
            isDangerous = true,
            onConfirm = {
                viewModel.deleteCompletedItems()
                showDeleteCompletedDialog = false
            },
            onDismiss = { showDeleteCompletedDialog = false }
        )
    }

    // Opened when a row's photo handler writes a URL into photoViewerUrlState. Dismissing writes
    // null back, which removes the dialog.
    photoViewerUrl?.let { url ->
        PhotoViewerDialog(photoUrl = url, onDismiss = { photoViewerUrl = null })
    }

    // Runs each time the message key changes. After showing it, clearShareMessages is called,
    // which changes the key; the relaunched effect then finds null and does nothing. Showing the
    // same text twice in a row therefore needs a clear in between.
    LaunchedEffect(uiState.shareSuccessMessage) {
        uiState.shareSuccessMessage?.let { msg ->
            onShowSnackbar(msg, null, null)
            viewModel.clearShareMessages()
        }
    }
    // Same pattern as the success effect. Note that this error is also passed to the share sheet
    // as errorMessage until it is cleared.
    LaunchedEffect(uiState.shareErrorMessage) {
        uiState.shareErrorMessage?.let { msg ->
            onShowSnackbar(msg, null, null)
            viewModel.clearShareMessages()
        }
    }

    // Needs both the flag and an active list; if the flag is set without a list, nothing is shown.
    // Friends already in the participants list are passed as a set of user ids so they can be
    // marked.
    if (uiState.showShareDialog) {
        uiState.activeList?.let { list ->
            ShareListBottomSheet(
                listTitle = list.title ?: "Список",
                friends = uiState.friendsList,
                alreadySharedIds = uiState.activeListParticipants.map { it.user.id }.toSet(),
                isLoading = uiState.isSharingLoading,
                errorMessage = uiState.shareErrorMessage,
                myFamily = uiState.myFamily,
                activeListFamily = uiState.activeListFamily,
                onDismiss = { viewModel.dismissShareDialog() },
                onShareWithFriend = { friendUserId, role -> viewModel.shareListWithFriend(friendUserId, role) },
                onShareWithFamily = { familyId, role -> viewModel.shareListWithFamily(familyId, role) },
            )
        }
    }

    // Adding a participant closes this sheet before opening the share sheet, so the two are never
    // up together. Every other action is forwarded to the view model as is.
    if (uiState.showParticipantsDialog) {
        uiState.activeList?.let { list ->
            ListParticipantsBottomSheet(
                listTitle = list.title ?: "Список",
                participants = uiState.activeListParticipants,
                familyAccess = uiState.activeListFamily,
                myFamilyMembers = uiState.myFamilyMembers,
                isOwner = uiState.isOwner,
                currentUserId = viewModel.currentUserId,
                isLoading = uiState.isSharingLoading,
                onDismiss = { viewModel.dismissParticipantsDialog() },
                onAddParticipant = {
                    viewModel.dismissParticipantsDialog()
                    viewModel.openShareDialog()
                },
                onChangeParticipantRole = { userId, newRole ->
                    viewModel.updateParticipantRole(userId, newRole)
                },
                onRemoveParticipant = { userId -> viewModel.removeParticipant(userId) },
                onChangeFamilyRole = { newRole -> viewModel.updateFamilyRole(newRole) },
                onChangeFamilyAccess = { accessMode, defaultRole, memberConfigs ->
                    viewModel.updateFamilyAccess(accessMode, defaultRole, memberConfigs)
                },
                onClearFamilyAccess = { viewModel.removeFamilyAccess() }
            )
        }
    }
}

/**
 * Draws a category label with its icon looked up from CategoryIconCatalog by iconKey. Kotlin's
 * String.uppercase() is locale-invariant, so the label casing does not depend on the device
 * locale.
 */
@Composable
internal fun CategoryGroupHeader(category: String, iconKey: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val categoryIcon = CategoryIconCatalog.getIcon(iconKey)
        val iconColor = MaterialTheme.colorScheme.primary
        Icon(
            categoryIcon,
            null,
            modifier = Modifier.size(18.dp),
            tint = iconColor
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = category.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * A row that deletes its item when swiped from end to start. The row itself springs back: the
 * item leaves the list once it is deleted, or stays when the confirmation is dismissed.
 */
@Composable
private fun SwipeableShoppingItem(
    item: ShoppingItem,
    isReadOnly: Boolean,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    onPhotoClick: (String) -> Unit,
    completedByName: String?,
    completedByAvatarUrl: String?,
) {
    // onDelete runs only when a swipe targets EndToStart. Returning false rejects every change, so
    // the row springs back, and the view model's pending-delete flow decides whether the item
    // actually goes.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            false
        }
    )
    // Only end-to-start swipes are enabled, and read-only lists get no swipe gestures at all. The
    // row still receives onToggle and onEdit in either case.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        gesturesEnabled = !isReadOnly,
        backgroundContent = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The icon is aligned to the end, under the side that an end-to-start swipe
                // reveals.
                Icon(Icons.Rounded.Delete, "Удалить", tint = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
    ) {
        ShoppingListItem(
            item = item,
            onToggleChecked = onToggle,
            onItemClick = onEdit,
            onPhotoClick = onPhotoClick,
            completedByName = completedByName,
            completedByAvatarUrl = completedByAvatarUrl,
        )
    }
}

/**
 * Header of the completed section: "Выполнено N из M", a toggle to fold the section, and, unless
 * the list is read-only, the action that deletes the completed items.
 */
@Composable
private fun CompletedSectionHeader(
    count: Int,
    total: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDeleteCompleted: (() -> Unit)?,
) {
    // The whole row toggles folding. The delete button inside takes its own clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(start = 4.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            contentDescription = if (expanded) "Свернуть" else "Развернуть",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(8.dp))
        // For example, 3 completed out of 10 items reads "Выполнено 3 из 10". The weight pushes
        // the optional button to the end of the row.
        Text(
            text = "Выполнено $count из $total",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        // Null means read-only, as passed by PurchasesScreen, so the button is left out entirely
        // rather than disabled.
        if (onDeleteCompleted != null) {
            TextButton(onClick = onDeleteCompleted) { Text("Удалить выполненные") }
        }
    }
}
