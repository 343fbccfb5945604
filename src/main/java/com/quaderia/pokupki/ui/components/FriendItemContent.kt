/*
 * Shows one friendship entry of a list as a rounded, tappable surface whose colour reflects
 * selection and participant status. The class holds the entries, the ids already taking part and a
 * shared selected-id state. invoke picks the entry at an index, works out two flags, and on tap
 * writes the new selection back into the shared state, so every row reading that state recomposes.
 * FriendRow gets the same flags to draw the row's contents.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.sync.model.FriendshipDto

/**
 * A content block for a friend item in a LazyColumn.
 */
class FriendItemContent(
    private val items: List<FriendshipDto>,
    private val alreadyParticipantIds: Set<String>,
    private val selectedFriendId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val dto = items[index]
        // For participants the click handler is disabled, so tapping can neither select nor
        // deselect them.
        val isAlreadyParticipant = dto.friend.id in alreadyParticipantIds
        // The state holds a single id, so at most one friend is selected at a time; null means
        // none.
        val isSelected = selectedFriendId.value == dto.friend.id

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    enabled = !isAlreadyParticipant,
                    onClick = {
                        // Tapping the selected friend again clears the selection
                        selectedFriendId.value = if (isSelected) null else dto.friend.id
                    }
                ),
            shape = RoundedCornerShape(12.dp),
            color = when {
                // Selection is checked first, so a participant selected through the shared state
                // still shows the selected colour.
                isSelected -> MaterialTheme.colorScheme.primaryContainer
                // Participants get a half-transparent background so they look dimmed.
                isAlreadyParticipant -> MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.5f)
                else -> MaterialTheme.colorScheme.surfaceContainer
            },
            content = { FriendRow(isAlreadyParticipant, isSelected, dto) }
        )
    }
}
