/*
 * Holds one immutable snapshot of the friends screen: the selected tab and requests sub-tab,
 * friends with incoming and outgoing requests, loading state, IDs with an action in progress, a
 * pending removal and an error message.
 */
package com.quaderia.pokupki.ui.friends

import com.quaderia.pokupki.data.sync.model.FriendRequestDto
import com.quaderia.pokupki.data.sync.model.FriendshipDto

data class FriendsUiState(
    val selectedTab: Int = 0,
    val requestsSubTab: Int = 0,
    val friends: List<FriendshipDto> = emptyList(),
    val incomingRequests: List<FriendRequestDto> = emptyList(),
    val outgoingRequests: List<FriendRequestDto> = emptyList(),
    val isLoading: Boolean = false,
    val actionInProgressIds: Set<String> = emptySet(),
    val userToRemove: FriendshipDto? = null,
    val errorMessage: String? = null
)
