/*
 * Drives the family screen from FamilyViewModel's uiState. The list shows incoming invitations
 * first, then one of three things: a spinner, a create prompt, or the family header with its
 * members and leave card. Every button only calls a view-model method. Dialogs appear when the
 * view model sets flags or selected members in the state, and FamilyDialogs, composed after the
 * Scaffold, turns each of these into an AlertDialog. Lazy rows use the lookup classes to map an
 * index to a key and a content type, so each list needs unique keys.
 */
package com.quaderia.pokupki.ui.family

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyInvitationEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.ui.friends.AcceptDeclineActions
import com.quaderia.pokupki.ui.friends.PersonCard
import com.quaderia.pokupki.ui.friends.rememberMessageSnackbar

/**
 * Семья: без семьи — приглашения и создание; с семьёй — название, участники, приглашение друга,
 * передача владения, исключение, выход или удаление.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyScreen(
    viewModel: FamilyViewModel,
    onBack: () -> Unit,
    onAddFriend: () -> Unit
) {
    // collectAsState recomposes the screen on every new FamilyUiState, and everything below reads
    // this one snapshot.
    val state by viewModel.uiState.collectAsState()
    // Both messages are cleared once the snackbar is gone, as clearMessages expects.
    val snackbarHostState = rememberMessageSnackbar(state.errorMessage ?: state.infoMessage) { viewModel.clearMessages() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Семья") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The invitations block does not depend on whether the user already has a family, so
            // it always sits at the top whenever invitations exist.
            val invitations = state.incomingInvitations
            if (invitations.isNotEmpty()) {
                item { Text("Приглашения в семью", style = MaterialTheme.typography.titleMedium) }
                // The lookup classes take untyped items, so the key lambda casts each one back to
                // FamilyInvitationEntity and keys it by its id.
                items(
                    count = invitations.size,
                    key = InvitationKeyLookup({ (it as FamilyInvitationEntity).id }, invitations),
                    contentType = InvitationContentTypeLookup(NullInvitationContentType, invitations)
                ) { index ->
                    // index must lie within items, or this throws IndexOutOfBoundsException.
                    val item = invitations[index]
                    // Busy state is per invitation: only a card whose id is in actionInProgressIds
                    // gets true, and every other card gets false.
                    val isActionInProgress = state.actionInProgressIds.contains(item.id)
                    // The callbacks are rebuilt only when the viewModel instance or the item
                    // changes. Otherwise the same instances are reused, so the card sees stable
                    // lambdas.
                    val onAccept = remember(viewModel, item) { { viewModel.acceptInvitation(item.id) } }
                    val onDecline = remember(viewModel, item) { { viewModel.declineInvitation(item.id) } }
                    FamilyInvitationCard(item, isActionInProgress, onAccept, onDecline)
                }
            }

            val family = state.family
            // Branch order matters. The spinner shows only while loading with no family, and a
            // family already in state stays visible during a reload. For example, family = null
            // with isLoading = true gives the spinner, and with isLoading = false it gives
            // NoFamilyCard.
            when {
                family == null && state.isLoading -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                family == null -> item { NoFamilyCard(onCreate = { viewModel.openCreateDialog() }) }
                else -> {
                    // Rename and invite here only ask the view model to open a dialog;
                    // FamilyDialogs shows that dialog once the flag is set.
                    item {
                        FamilyHeaderCard(
                            family = family,
                            isOwner = state.isOwner,
                            onRename = { viewModel.openRenameDialog() },
                            onInvite = { viewModel.openInviteDialog() }
                        )
                    }
                    // Keeps the first entry for each userId, because userId is the lazy key and
                    // Compose rejects duplicate keys. For example, members A, B, A become A, B,
                    // and the title receives those two.
                    val uniqueMembers = state.members.distinctBy { it.userId }
                    item { FamilyMembersTitle(uniqueMembers) }
                    items(
                        count = uniqueMembers.size,
                        key = MemberKeyLookup({ (it as FamilyMemberEntity).userId }, uniqueMembers),
                        contentType = MemberContentTypeLookup(NullMemberContentType, uniqueMembers)
                    ) { index ->
                        // Throws if index is outside items.
                        val member = uniqueMembers[index]
                        // The current user is matched by id. This flag drives the "(вы)" suffix
                        // and hides the actions on the user's own card.
                        val isCurrentUser = member.userId == state.currentUserId
                        // Rebuilt only when the viewModel instance or the member changes. Otherwise
                        // the card keeps the same callback instances.
                        val onTransfer = remember(viewModel, member) { TransferOwnershipAction(viewModel, member) }
                        val onRemove = remember(viewModel, member) { RemoveMemberAction(viewModel, member) }
                        FamilyMemberCard(member, isCurrentUser, state.isOwner, onTransfer, onRemove)
                    }
                    // This card gets the whole view model and state rather than separate
                    // callbacks.
                    item { FamilyLeaveCard(viewModel, state) }
                }
            }
        }
    }

    // Composed outside the Scaffold. AlertDialog opens its own window, so its place in the tree
    // does not change where it appears.
    FamilyDialogs(viewModel, state, onAddFriend)
}

@Composable
private fun FamilyDialogs(viewModel: FamilyViewModel, state: FamilyUiState, onAddFriend: () -> Unit) {
    // Each flag or selected member adds its own dialog independently, so the state alone decides
    // which dialogs show. Nothing here clears those flags.
    if (state.showCreateDialog) {
        // Create starts with an empty field, and createFamily receives the name as typed.
        NameDialog("Новая семья", "", "Создать", viewModel::createFamily, viewModel::dismissCreateDialog)
    }
    if (state.showRenameDialog) {
        // Rename is pre-filled with the current name, or starts empty when state.family is null.
        NameDialog("Название семьи", state.family?.name.orEmpty(), "Сохранить", viewModel::renameFamily, viewModel::dismissRenameDialog)
    }
    if (state.showInviteDialog) {
        // Choosing Добавить друзей closes the invite dialog first and then calls onAddFriend.
        InviteFriendDialog(
            friends = state.availableFriends,
            isActionInProgress = state.isActionInProgress,
            onInvite = viewModel::inviteFriend,
            onAddFriend = { viewModel.dismissInviteDialog(); onAddFriend() },
            onDismiss = viewModel::dismissInviteDialog
        )
    }
    // The member held in state supplies the name for the text. confirmRemoveMember takes no
    // argument, so the member is not passed from here.
    state.memberToRemove?.let {
        ConfirmDialog("Исключить из семьи?", "${it.displayName} больше не будет участником семьи.", "Исключить", viewModel::confirmRemoveMember, viewModel::dismissRemoveMember)
    }
    // As with removal, the name comes from state, and confirmTransferOwnership is called without
    // the member.
    state.memberToTransferOwnership?.let {
        ConfirmDialog("Передать владение?", "${it.displayName} станет владельцем семьи, а вы — участником.", "Передать", viewModel::confirmTransferOwnership, viewModel::dismissTransferOwnership)
    }
    // Leave and delete are plain flags, and each one shows a fixed warning text.
    if (state.showLeaveDialog) {
        ConfirmDialog("Покинуть семью?", "Семейные списки станут вам недоступны.", "Покинуть", viewModel::confirmLeaveFamily, viewModel::dismissLeaveFamily)
    }
    if (state.showDeleteDialog) {
        ConfirmDialog("Удалить семью?", "Семья будет расформирована для всех участников, приглашения отменены.", "Удалить", viewModel::confirmDeleteFamily, viewModel::dismissDeleteFamily)
    }
}

/**
 * Shown only when there is no family and loading has ended.
 */
@Composable
private fun NoFamilyCard(onCreate: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("У вас пока нет семьи", style = MaterialTheme.typography.titleMedium)
            Text(
                "Создайте семью, чтобы делиться списками с близкими.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FilledTonalButton(onClick = onCreate, modifier = Modifier.padding(top = 12.dp)) { Text("Создать семью") }
        }
    }
}

@Composable
private fun FamilyHeaderCard(family: FamilyEntity, isOwner: Boolean, onRename: () -> Unit, onInvite: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(family.name, style = MaterialTheme.typography.headlineSmall)
                    // The count comes from the family entity, not from the members list, so it can
                    // differ from the number of member cards.
                    Text("Участников: ${family.memberCount}", style = MaterialTheme.typography.bodyMedium)
                }
                // Only the owner may rename the family.
                if (isOwner) {
                    IconButton(onClick = onRename) { Icon(Icons.Filled.Edit, contentDescription = "Переименовать") }
                }
            }
            // The invite button is shown to every member, not only to the owner.
            FilledTonalButton(onClick = onInvite, modifier = Modifier.padding(top = 8.dp)) { Text("Пригласить друга") }
        }
    }
}

/**
 * Владелец видит у других участников «передать владение» и «исключить»; у себя и у участника
 * действий нет.
 */
@Composable
private fun FamilyMemberCard(
    member: FamilyMemberEntity,
    isCurrentUser: Boolean,
    isOwner: Boolean,
    onTransferOwnership: () -> Unit,
    onRemove: () -> Unit
) {
    // "(вы)" marks the signed-in user's own card.
    val name = if (isCurrentUser) "${member.displayName} (вы)" else member.displayName
    // Any role other than exactly "OWNER" is labelled Участник.
    PersonCard(member.userId, name, member.username, member.avatarUrl, subtitle = if (member.role == "OWNER") "Владелец" else "Участник") {
        if (isOwner && !isCurrentUser) {
            IconButton(onClick = onTransferOwnership) { Icon(Icons.Filled.Star, contentDescription = "Передать владение") }
            IconButton(onClick = onRemove) { Icon(Icons.Filled.PersonRemove, contentDescription = "Исключить") }
        }
    }
}

@Composable
private fun FamilyInvitationCard(
    invitation: FamilyInvitationEntity,
    isActionInProgress: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // Uses the family name as the card title, with the sender's id, username and avatar. The
    // sender's display name goes in the subtitle.
    PersonCard(
        invitation.senderId,
        invitation.familyName,
        invitation.senderUsername,
        invitation.senderAvatarUrl,
        subtitle = "Приглашает ${invitation.senderDisplayName}"
    ) {
        AcceptDeclineActions(isActionInProgress, onAccept, onDecline)
    }
}

/**
 * Друзья, которых можно пригласить; без друзей диалог ведёт к их поиску.
 */
@Composable
private fun InviteFriendDialog(
    friends: List<FriendshipDto>,
    isActionInProgress: Boolean,
    onInvite: (String) -> Unit,
    onAddFriend: () -> Unit,
    onDismiss: () -> Unit
) {
    // With no friends, the body shows a hint and the confirm slot becomes Добавить друзей.
    // Otherwise the confirm slot stays empty and tapping a name is the action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Пригласить друга") },
        text = {
            if (friends.isEmpty()) {
                Text("Пока некого пригласить: сначала добавьте друзей.")
            } else {
                // heightIn caps the list at 360 dp, so a long friend list scrolls inside the
                // dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Keyed by the friend's user id, cast back from the untyped item.
                    items(
                        count = friends.size,
                        key = FriendKeyLookup({ (it as FriendshipDto).friend.id }, friends),
                        contentType = FriendContentTypeLookup(NullFriendContentType, friends)
                    ) { index ->
                        val friend = friends[index].friend
                        // The label falls back to username when the display name is blank. The
                        // click handler comes from InviteFriendAction, which receives the friend,
                        // the busy flag and onInvite.
                        Text(
                            text = friend.displayName.ifBlank { friend.username },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = InviteFriendAction(friend, isActionInProgress, onInvite))
                                .padding(vertical = 12.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (friends.isEmpty()) TextButton(onClick = onAddFriend) { Text("Добавить друзей") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

@Composable
private fun NameDialog(title: String, initial: String, confirmLabel: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Remembered without a key. The dialog leaves composition when its flag drops, so each opening
    // starts again from initial.
    var name by remember { mutableStateOf(initial) }
    // Confirm is enabled for any non-blank name, and the text is passed to onConfirm exactly as
    // typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true)
        },
        confirmButton = { TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Neither button hides the dialog by itself; it stays as long as the caller's state keeps
    // composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
