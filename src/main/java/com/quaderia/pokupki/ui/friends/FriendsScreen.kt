/*
 * Renders the friends screen from FriendsViewModel's uiState: a top bar, a Друзья/Заявки tab row,
 * a second row of incoming/outgoing sub-tabs on the requests tab, and one lazy list whose rows
 * depend on the chosen tab. The screen only reads state and forwards taps; every change goes
 * through the view model. Row actions give way to BusyIndicator while the row's id is in
 * actionInProgressIds. Errors flow through rememberMessageSnackbar, which clears them once shown,
 * and a pending userToRemove opens a confirmation dialog. PersonCard, AcceptDeclineActions,
 * BusyIndicator and EmptyText are internal, so other files in the package can reuse them.
 */
package com.quaderia.pokupki.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.sync.model.FriendRequestDto
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.PublicUserDto
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.ui.components.UserAvatar

/**
 * Друзья и заявки: вкладка друзей и вкладка заявок с входящими и исходящими.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(
    viewModel: FriendsViewModel,
    onBack: () -> Unit,
    onAddFriend: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    // The snackbar shows errorMessage and then calls clearError, which sets the message back to
    // null.
    val snackbarHostState = rememberMessageSnackbar(state.errorMessage) { viewModel.clearError() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Друзья") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
                actions = {
                    IconButton(onClick = onAddFriend) { Icon(Icons.Filled.PersonAdd, contentDescription = "Найти людей") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // selectedTab is also the indicator index; the screen only ever passes 0 or 1,
            // matching the two tabs. The Заявки count covers incoming requests only.
            TabRow(selectedTabIndex = state.selectedTab) {
                Tab(selected = state.selectedTab == 0, onClick = { viewModel.selectTab(0) }, text = { Text("Друзья (${state.friends.size})") })
                Tab(selected = state.selectedTab == 1, onClick = { viewModel.selectTab(1) }, text = { Text("Заявки (${state.incomingRequests.size})") })
            }
            // The sub-tab choice lives in the view model, so it survives a switch to Друзья and
            // back.
            if (state.selectedTab == 1) {
                TabRow(selectedTabIndex = state.requestsSubTab) {
                    Tab(selected = state.requestsSubTab == 0, onClick = { viewModel.selectRequestsSubTab(0) }, text = { Text("Входящие") })
                    Tab(selected = state.requestsSubTab == 1, onClick = { viewModel.selectRequestsSubTab(1) }, text = { Text("Исходящие (${state.outgoingRequests.size})") })
                }
            }
            // The spinner sits above the list instead of replacing it, so rows already loaded stay
            // visible below it.
            if (state.isLoading) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }

            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // selectedTab == 0 is tested first, so requestsSubTab only matters on the requests
                // tab; any sub-tab value other than 0 shows outgoing requests.
                when {
                    state.selectedTab == 0 -> {
                        // Empty-state rows wait until loading ends, so they don't appear before
                        // the first data arrives.
                        if (state.friends.isEmpty() && !state.isLoading) {
                            item {
                                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                    EmptyText("У вас пока нет друзей")
                                    FilledTonalButton(onClick = onAddFriend) { Text("Найти друзей") }
                                }
                            }
                        }
                        // Rows are keyed by friendship id, but busy is checked by the friend's
                        // user id, the same id confirmRemoveFriend passes to runAction.
                        items(state.friends, key = { it.id }) { friendship ->
                            FriendCard(
                                friendship = friendship,
                                busy = friendship.friend.id in state.actionInProgressIds,
                                onRemove = { viewModel.promptRemoveFriend(friendship) }
                            )
                        }
                    }
                    state.requestsSubTab == 0 -> {
                        if (state.incomingRequests.isEmpty() && !state.isLoading) item { EmptyText("Входящих заявок нет") }
                        // Rows and busy state both use the request id, which matches the id
                        // acceptRequest and declineRequest mark as busy.
                        items(state.incomingRequests, key = { it.id }) { request ->
                            IncomingRequestCard(
                                item = request,
                                busy = request.id in state.actionInProgressIds,
                                onAccept = { viewModel.acceptRequest(request) },
                                onDecline = { viewModel.declineRequest(request) }
                            )
                        }
                    }
                    else -> {
                        val outgoing = state.outgoingRequests
                        if (outgoing.isEmpty() && !state.isLoading) item { EmptyText("Исходящих заявок нет") }
                        // The cast in the key lambda always holds because the lookup only passes
                        // elements of outgoing; every outgoing row shares the one "outgoing"
                        // content type.
                        items(
                            count = outgoing.size,
                            key = OutgoingRequestKeyLookup({ (it as FriendRequestDto).id }, outgoing),
                            contentType = OutgoingRequestContentTypeLookup({ "outgoing" }, outgoing)
                        ) { index ->
                            OutgoingRequestItem(outgoing, state.actionInProgressIds, viewModel::cancelRequest).invoke(this, index)
                        }
                    }
                }
            }
        }
    }

    // The dialog shows while userToRemove is set, and confirming or dismissing both clear it. A
    // blank displayName falls back to the username.
    state.userToRemove?.let { friendship ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissRemoveFriend() },
            title = { Text("Удалить из друзей?") },
            text = { Text("${friendship.friend.displayName.ifBlank { friendship.friend.username }} больше не будет в списке ваших друзей.") },
            confirmButton = { TextButton(onClick = { viewModel.confirmRemoveFriend() }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissRemoveFriend() }) { Text("Отмена") } }
        )
    }
}

/**
 * Shows the message in a snackbar; onShown (which clears it) runs only once the snackbar is gone,
 * so clearing it does not cancel the snackbar.
 */
@Composable
internal fun rememberMessageSnackbar(message: String?, onShown: () -> Unit): SnackbarHostState {
    // remember keeps one host for as long as this call stays in composition, so snackbars go to
    // the same host across recompositions.
    val hostState = remember { SnackbarHostState() }
    // Keyed on message: a new value cancels a running effect and starts over, and the restart
    // after onShown sets null returns at once. If the effect is cancelled while a snackbar is up,
    // onShown is skipped for the old message.
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        hostState.showSnackbar(message)
        onShown()
    }
    return hostState
}

/**
 * Used for each tab's empty state; onSurfaceVariant sets it apart from the card text.
 */
@Composable
internal fun EmptyText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * While the removal runs the Удалить button is replaced by a spinner, so it cannot be tapped
 * again.
 */
@Composable
private fun FriendCard(friendship: FriendshipDto, busy: Boolean, onRemove: () -> Unit) {
    PersonCard(friendship.friend) {
        if (busy) BusyIndicator() else TextButton(onClick = onRemove) { Text("Удалить") }
    }
}

/**
 * Shows the sender of the request; the outgoing card below shows the receiver instead.
 */
@Composable
private fun IncomingRequestCard(item: FriendRequestDto, busy: Boolean, onAccept: () -> Unit, onDecline: () -> Unit) {
    PersonCard(item.sender) { AcceptDeclineActions(busy, onAccept, onDecline) }
}

/**
 * Shows the person the request was sent to; Отменить gives way to a spinner while the cancel runs.
 */
@Composable
internal fun OutgoingRequestCard(item: FriendRequestDto, busy: Boolean, onCancel: () -> Unit) {
    PersonCard(item.receiver) {
        if (busy) BusyIndicator() else OutlinedButton(onClick = onCancel) { Text("Отменить") }
    }
}

/** «Отклонить» и «Принять» у заявки или приглашения; пока идёт запрос — индикатор. */
@Composable
internal fun AcceptDeclineActions(busy: Boolean, onAccept: () -> Unit, onDecline: () -> Unit) {
    // Decline is placed before Accept, so Accept ends up at the far end. Callers invoke this
    // inside RowScope lambdas, so the buttons line up in the card's Row.
    if (busy) {
        BusyIndicator()
    } else {
        TextButton(onClick = onDecline) { Text("Отклонить") }
        FilledTonalButton(onClick = onAccept) { Text("Принять") }
    }
}

/**
 * A fixed 24dp size keeps the indicator small enough to stand in for the buttons it replaces.
 */
@Composable
internal fun BusyIndicator() {
    CircularProgressIndicator(modifier = Modifier.size(24.dp))
}

/**
 * Uses username when displayName is blank and uniqueTag as the tag; subtitle stays null, so the
 * second line reads @ followed by the tag.
 */
@Composable
internal fun PersonCard(user: PublicUserDto, actions: @Composable RowScope.() -> Unit) =
    PersonCard(user.id, user.displayName.ifBlank { user.username }, user.uniqueTag, user.avatarUrl, actions = actions)

/**
 * Карточка человека: аватар, имя и @тег, справа — его действия. Её разделяют экраны друзей,
 * поиска людей и семьи.
 */
@Composable
internal fun PersonCard(
    userId: String,
    name: String,
    tag: String,
    avatarUrl: String?,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        // The name column takes the leftover width through weight(1f), so the actions sit at the
        // right end. UserAvatar receives the tag as its username argument.
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(userId = userId, displayName = name, username = tag, avatarUrl = avatarUrl)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                // A given subtitle replaces the tag line entirely; with no subtitle, tag user1
                // shows as «@user1».
                Text(subtitle ?: "@$tag", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            actions()
        }
    }
}
