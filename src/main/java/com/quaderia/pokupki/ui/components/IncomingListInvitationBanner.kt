/*
 * Shows one tinted card for each pending invitation to someone else's shopping list, each with
 * decline and accept buttons. The outer composable works out the sender's display name and lays
 * out the buttons. InvitationSenderRow draws the avatar, the invitation sentence and the offered
 * role. Both buttons pass only the invitation id. A card goes away only when the caller supplies a
 * list without that invitation, because this composable keeps no state of its own.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto

/**
 * Входящие приглашения в чужие списки, по карточке на приглашение. Без приглашений ничего не
 * показывает.
 */
@Composable
fun IncomingListInvitationBanner(
    invitations: List<ListShareInvitationDto>,
    onAccept: (String) -> Unit,
    onDecline: (String) -> Unit
) {
    // With an empty list the column still composes but has no children, so only its horizontal
    // padding remains and nothing is drawn.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The sender falls back to the username when displayName is blank, e.g. displayName "  "
        // with username "kot42" gives "kot42".
        invitations.forEach { invitation ->
            val sender = invitation.sender.displayName.ifBlank { invitation.sender.username }
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    InvitationSenderRow(invitation, sender)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                    ) {
                        // Decline comes first and is outlined, and accept sits last at the right
                        // edge because of the End-aligned arrangement.
                        OutlinedButton(onClick = { onDecline(invitation.id) }) { Text("Отклонить") }
                        Button(onClick = { onAccept(invitation.id) }) { Text("Принять") }
                    }
                }
            }
        }
    }
}

/**
 * Builds the sentence from the sender name already worked out by the caller, and a null listTitle
 * reads as «Список». The role line shows Просмотр only for VIEWER in any letter case; every other
 * role, including an unknown one, reads as Редактирование. The avatar gets the raw displayName
 * rather than that name.
 */
@Composable
private fun InvitationSenderRow(invitation: ListShareInvitationDto, sender: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(
            userId = invitation.sender.id,
            displayName = invitation.sender.displayName,
            username = invitation.sender.username,
            avatarUrl = invitation.sender.avatarUrl,
            size = 36.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "$sender приглашает в список «${invitation.listTitle ?: "Список"}»",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            Text(
                if (invitation.role.equals("VIEWER", ignoreCase = true)) "Просмотр" else "Редактирование",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }
}
