/*
 * Renders a bottom sheet that shares one list either with the user's family or with one chosen
 * friend. The chosen friend and the role are local state, and the same role value goes out with
 * both kinds of share. The caller supplies the loading and error state and receives the chosen ids
 * through the two callbacks. isLoading disables both share buttons.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.ListFamilyDto

/**
 * Поделиться списком: с другом (выбор друга и его роли) или со своей семьёй.
 */
@Composable
fun ShareListBottomSheet(
    listTitle: String,
    friends: List<FriendshipDto>,
    alreadySharedIds: Set<String>,
    isLoading: Boolean,
    errorMessage: String?,
    myFamily: FamilyEntity?,
    activeListFamily: ListFamilyDto?,
    onDismiss: () -> Unit,
    onShareWithFriend: (friendUserId: String, role: String) -> Unit,
    onShareWithFamily: (familyId: String, role: String) -> Unit,
) {
    // Remembered without a key, so the selection and the role survive recomposition but reset once
    // the sheet leaves composition.
    val selectedFriendId = remember { mutableStateOf<String?>(null) }
    // Starts as "EDITOR". RoleSelectionItem gets this same state object, and its current value is
    // read at the moment either share button is tapped.
    val role = remember { mutableStateOf("EDITOR") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { Text("Поделиться «$listTitle»", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            if (isLoading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            // The error line appears only for a non-null errorMessage and sits above the family
            // and friend sections.
            errorMessage?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            }
            // The family block appears only when the user has a family. If the list is already
            // open to a family, only that family's name is shown and no share button is offered.
            if (myFamily != null) {
                item {
                    if (activeListFamily != null) {
                        Text("Список открыт для семьи «${activeListFamily.name}»", color = MaterialTheme.colorScheme.primary)
                    } else {
                        // Shares with the user's own family by its serverId and reuses the role
                        // picked further down for friends.
                        OutlinedButton(
                            onClick = { onShareWithFamily(myFamily.serverId, role.value) },
                            enabled = !isLoading,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Открыть для семьи «${myFamily.name}»") }
                    }
                }
            }
            item { Text("Друзья", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) }
            // The hint waits until loading has finished, so an empty list during a load shows no
            // hint.
            if (friends.isEmpty() && !isLoading) {
                item { Text("Пока нет друзей: добавьте их в разделе «Друзья».", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Adds one lazy item per friendship, keyed from the friendship's id. The
            // already-shared ids and the selection state go to FriendItemContent, whose result is
            // invoked with this scope and the index.
            items(
                friends.size,
                key = ItemKeyLookup({ it.id }, friends),
                contentType = ItemContentTypeLookup(NullContentType, friends)
            ) { index -> FriendItemContent(friends, alreadySharedIds, selectedFriendId)(this, index) }
            item { RoleSelectionItem(role, title = "Роль в списке:") }
            item {
                // The let guard means onShareWithFriend never gets a null id. enabled stays false
                // until a friend is selected and nothing is loading.
                Button(
                    onClick = { selectedFriendId.value?.let { onShareWithFriend(it, role.value) } },
                    enabled = selectedFriendId.value != null && !isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                ) { Text("Пригласить") }
            }
        }
    }
}

@Composable
internal fun FriendRow(isAlreadyParticipant: Boolean, isSelected: Boolean, dto: FriendshipDto) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(
            userId = dto.friend.id,
            displayName = dto.friend.displayName,
            username = dto.friend.username,
            avatarUrl = dto.friend.avatarUrl,
            size = 40.dp
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, which pushes the trailing marker to
        // the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to username when displayName is blank.
            Text(dto.friend.displayName.ifBlank { dto.friend.username }, fontWeight = FontWeight.Medium)
            Text("@${dto.friend.uniqueTag}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        when {
            // Order matters: a friend who is already in the list shows Уже в списке even when also
            // selected. With neither flag set, nothing follows the name.
            isAlreadyParticipant -> Text("Уже в списке", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            isSelected -> Icon(Icons.Rounded.CheckCircle, contentDescription = "Выбран", tint = MaterialTheme.colorScheme.primary)
        }
    }
}
