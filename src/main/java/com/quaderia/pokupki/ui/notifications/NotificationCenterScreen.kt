/*
 * Renders the notification list held by NotificationCenterViewModel and turns taps into
 * navigation. The screen collects uiState and passes errors to a snackbar that clears them through
 * the view model. It offers mark-all-read in the top bar while anything is unread. A tap on a card
 * marks that notification read and asks NotificationDestinationResolver for a route, which is
 * mapped to one of three callbacks. Creation times are shown in Russian in the device's zone.
 */
package com.quaderia.pokupki.ui.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.local.NotificationEntity
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.ui.friends.EmptyText
import com.quaderia.pokupki.ui.friends.rememberMessageSnackbar
import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver
import com.quaderia.pokupki.ui.navigation.Screen
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Центр уведомлений. Нажатие отмечает уведомление прочитанным и открывает то, о чём оно:
 * друзей, семью или список.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationCenterScreen(
    viewModel: NotificationCenterViewModel,
    onBack: () -> Unit,
    onOpenFriends: () -> Unit,
    onOpenFamily: () -> Unit,
    onOpenList: (String?) -> Unit
) {
    // Recomposes on every uiState emission. Because unreadCount is derived from the list, the
    // subtitle and the mark-all action follow local read changes with no extra state.
    val state by viewModel.uiState.collectAsState()
    // Hands the current error to rememberMessageSnackbar, with clearError as the callback that
    // resets it in the view model.
    val snackbarHostState = rememberMessageSnackbar(state.errorMessage) { viewModel.clearError() }

    // The notification's type decides its screen, as for a tapped push.
    val onOpen: (NotificationEntity) -> Unit = { notification ->
        viewModel.markAsRead(notification)
        val target = NotificationDestinationResolver.resolve(notification.type, notification.relatedEntityId, notification.relatedEntityType)
        when (target.route) {
            // A route other than these three opens nothing, but the notification has already been
            // marked read above.
            Screen.Friends.route -> onOpenFriends()
            Screen.Family.route -> onOpenFamily()
            // Only list targets pass an entity id onward; the callback's type allows it to be
            // null.
            Screen.Main.route -> onOpenList(target.entityId)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Уведомления")
                        // The unread subtitle and the mark-all button use the same condition, so
                        // both vanish together once unreadCount reaches 0.
                        if (state.unreadCount > 0) {
                            Text("Непрочитанных: ${state.unreadCount}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
                actions = {
                    if (state.unreadCount > 0) {
                        IconButton(onClick = { viewModel.markAllAsRead() }) {
                            Icon(Icons.Filled.DoneAll, contentDescription = "Прочитать все")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        when {
            // The spinner replaces the content only while nothing is cached yet. A refresh over an
            // existing list keeps the list on screen.
            state.isLoading && state.notifications.isEmpty() -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Reached when no load is running, or a load finished, and the cache holds no rows.
            state.notifications.isEmpty() -> Box(Modifier.padding(padding)) { EmptyText("Уведомлений пока нет") }
            else -> LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each card tied to its notification when the list reorders or
                // new rows arrive.
                items(state.notifications, key = { it.id }) { notification ->
                    NotificationCard(notification, onOpen = { onOpen(notification) }, onMarkRead = { viewModel.markAsRead(notification) })
                }
            }
        }
    }
}

/**
 * One notification row. Tapping the card opens its target and also marks it read, while the Done
 * button only marks it read.
 */
@Composable
private fun NotificationCard(notification: NotificationEntity, onOpen: () -> Unit, onMarkRead: () -> Unit) {
    // Unread rows get primaryContainer and a bold title. Read rows get surfaceContainer and normal
    // weight.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = if (notification.isRead) MaterialTheme.colorScheme.surfaceContainer else MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    notification.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold
                )
                Text(notification.body, style = MaterialTheme.typography.bodyMedium)
                Text(
                    formatTime(notification.createdAt),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The Done button is drawn only for unread rows, so it disappears once the list
            // delivers the row with isRead true.
            if (!notification.isRead) {
                IconButton(onClick = onMarkRead) { Icon(Icons.Filled.Done, contentDescription = "Отметить прочитанным") }
            }
        }
    }
}

/** ISO-8601 time of the server in the device's zone; text that does not parse is shown as it is. */
private fun formatTime(createdAt: String): String = runCatching {
    // An instant in ISO form ending in Z parses and is shifted to the device zone. For example,
    // 14:30 UTC on a device three hours ahead shows as the day number, the Russian month name and
    // 17:30. Text with no zone makes Instant.parse throw, and runCatching then returns the raw
    // string.
    Instant.parse(createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru")))
}.getOrDefault(createdAt)
