/*
 * Draws one outgoing friend request row for a lazy list. For a position in items, it shows that
 * request's card with its busy state and a cancel action bound to that request.
 */
package com.quaderia.pokupki.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaderia.pokupki.data.sync.model.FriendRequestDto

class OutgoingRequestItem(
    private val items: List<FriendRequestDto>,
    private val actionInProgressIds: Set<String>,
    private val onCancel: (FriendRequestDto) -> Unit,
) {
    /**
     * scope is never read; FriendsScreen passes its LazyItemScope receiver in.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must come from this same items list, or lookup throws.
        val request = items[index]
        // The card shows as busy while this request's id is in actionInProgressIds, so actions on
        // it overlap less.
        OutgoingRequestCard(
            item = request,
            busy = request.id in actionInProgressIds,
            // Cancel callback is rebuilt only when the handler or the request changes
            onCancel = remember(onCancel, request) { { onCancel(request) } },
        )
    }
}
