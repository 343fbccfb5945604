/*
 * Renders one lazy-list row of people-search results by index. It compares the row user's id with
 * the current UI state to set the current-user, friend, pending and busy flags. Its friend actions
 * go to the view model.
 */
package com.quaderia.pokupki.ui.people

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quaderia.pokupki.data.sync.model.PublicUserDto

class UserSearchItemContent(
    private val items: List<PublicUserDto>,
    private val viewModel: PeopleSearchViewModel,
    private val state: State<PeopleSearchUiState>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Indexes the list given at construction, not state.value.results, so the index must fall
        // within that list.
        val dto = items[index]
        UserSearchItem(
            user = dto,
            isCurrentUser = dto.id == state.value.currentUserId,
            isAlreadyFriend = dto.id in state.value.relationships.friendUserIds,
            isOutgoingPending = dto.id in state.value.relationships.outgoingPendingUserIds,
            incomingRequestId = state.value.relationships.incomingPendingUserIds[dto.id],
            isActionInProgress = dto.id in state.value.actionInProgressUserIds,
            onAddFriend = { viewModel.sendFriendRequest(dto.id) },
            onAcceptRequest = { requestId ->
                viewModel.acceptFriendRequest(requestId, dto.id)
            },
        )
    }

}
