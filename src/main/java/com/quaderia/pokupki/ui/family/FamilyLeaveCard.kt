/*
 * Renders a card that lets the current user exit the family, choosing its content from
 * state.isOwner. An owner gets a warning that deletion disbands the group for every member, plus a
 * button that calls viewModel.promptDeleteFamily. Anyone else gets a note that they may leave at
 * any time, plus a button that calls viewModel.promptLeaveFamily. Neither button removes anything
 * itself; each only calls a prompt method on the view model, which decides what follows.
 */
package com.quaderia.pokupki.ui.family

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.theme.pillShape

@Composable
internal fun LazyItemScope.FamilyLeaveCard(
    viewModel: FamilyViewModel,
    state: FamilyUiState,
) {
    // This 16 dp gap is emitted beside the Card, not inside it, so it stays outside the card's
    // tinted background.
    Spacer(modifier = Modifier.height(16.dp))
    // The errorContainer color at 15% alpha gives only a faint warning tint behind the content.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.15f),
            ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both branches share the same layout and differ only in text, label and which prompt
            // method runs.
            if (state.isOwner) {
                Text(
                    text = "Удаление семьи расформирует группу для всех участников.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The error content color marks the button as destructive; the click requests a
                // prompt rather than deleting.
                OutlinedButton(
                    onClick = { viewModel.promptDeleteFamily() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = pillShape,
                    colors =
                        ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("Удалить семью и инвайты")
                }
            } else {
                Text(
                    text = "Вы можете покинуть семью в любой момент.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The non-owner path calls promptLeaveFamily instead.
                OutlinedButton(
                    onClick = { viewModel.promptLeaveFamily() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = pillShape,
                    colors =
                        ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("Покинуть семью")
                }
            }
        }
    }
}
