/*
 * Shows a search field bound to PeopleSearchViewModel, then an optional error row, a status line
 * and the list of matches. Every keystroke goes to onQueryChanged. Retry and hide act only on the
 * current error. Each match is drawn through UserSearchItem, which picks one trailing status or
 * action from relationship flags in a fixed priority order.
 */
package com.quaderia.pokupki.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.sync.model.PublicUserDto
import com.quaderia.pokupki.theme.pillShape
import com.quaderia.pokupki.ui.friends.BusyIndicator
import com.quaderia.pokupki.ui.friends.EmptyText
import com.quaderia.pokupki.ui.friends.PersonCard

/**
 * Поиск людей по имени или @никнейму: найденного можно добавить в друзья или принять его заявку.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleSearchScreen(
    viewModel: PeopleSearchViewModel,
    onBack: () -> Unit
) {
    // The State object is kept because the clear button and the row content take it, while uiState
    // is this composition's snapshot.
    val state = viewModel.uiState.collectAsState()
    val uiState = state.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Поиск людей") },
                navigationIcon = { PeopleSearchBackButton(onBack) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The field shows uiState.query, so typed text appears only once the view model has
            // stored it.
            OutlinedTextField(
                value = uiState.query,
                onValueChange = viewModel::onQueryChanged,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Имя или @никнейм") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = { PeopleSearchClearQueryButton(viewModel, state) },
                singleLine = true,
                shape = pillShape
            )

            // The error row sits above the results and does not hide them.
            uiState.errorMessage?.let { error ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.retrySearch() }) { Text("Повторить") }
                    TextButton(onClick = { viewModel.clearErrorMessage() }) { Text("Скрыть") }
                }
            }

            when {
                // The status line's three branches cover the search states. While loading, neither
                // hint shows. With results present, no branch matches and only the list below is
                // visible.
                uiState.isLoading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // An empty result after a search differs from the hint shown before any search.
                uiState.hasSearched && uiState.results.isEmpty() -> EmptyText("Никого не найдено")
                // The list is empty and no search has run yet, so the input rule is shown as a
                // hint.
                !uiState.hasSearched && uiState.results.isEmpty() -> EmptyText("Введите имя или никнейм, не меньше двух символов")
            }

            // The list is drawn in every state, so results from an earlier search stay visible
            // under a spinner or an error.
            val results = uiState.results
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each row is keyed by its PublicUserDto id, so rows keep their identity when the
                // result list changes.
                items(
                    count = results.size,
                    key = ItemKeyAt({ (it as PublicUserDto).id }, results),
                    contentType = ItemContentTypeAt(NullContentType, results)
                ) { index ->
                    UserSearchItemContent(results, viewModel, state).invoke(this, index)
                }
            }
        }
    }
}

/**
 * Строка найденного пользователя; справа его статус или действие: добавить в друзья или принять
 * его заявку.
 */
@Composable
internal fun UserSearchItem(
    user: PublicUserDto,
    isCurrentUser: Boolean,
    isAlreadyFriend: Boolean,
    isOutgoingPending: Boolean,
    incomingRequestId: String?,
    isActionInProgress: Boolean,
    onAddFriend: () -> Unit,
    onAcceptRequest: (requestId: String) -> Unit
) {
    // Branch order sets priority. A user who is already a friend and also has an incoming request
    // shows "В друзьях", not the accept button.
    PersonCard(user) {
        when {
            isCurrentUser -> StatusText("Это вы")
            isAlreadyFriend -> StatusText("В друзьях")
            isOutgoingPending -> StatusText("Заявка отправлена")
            // While an action runs, the spinner replaces both buttons, so no second request can be
            // started from this row.
            isActionInProgress -> BusyIndicator()
            // The non-null request id is captured by the click lambda and passed to
            // onAcceptRequest.
            incomingRequestId != null -> FilledTonalButton(onClick = { onAcceptRequest(incomingRequestId) }) { Text("Принять") }
            else -> FilledTonalButton(onClick = onAddFriend) { Text("Добавить") }
        }
    }
}

/**
 * Muted label used for every non-actionable status in a search row.
 */
@Composable
private fun StatusText(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
