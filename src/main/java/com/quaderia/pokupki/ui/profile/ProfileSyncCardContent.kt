/*
 * Renders a profile card section that shows the current cloud sync state and offers a manual sync
 * button. The caller's SyncStatus picks a colour and label for an indicator row. The same status
 * disables the button while a sync runs, and pressing the button calls syncNow on the given
 * AuthViewModel. The function keeps no state of its own, so it redraws from whatever status the
 * caller passes.
 */
package com.quaderia.pokupki.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.sync.SyncStatus
import com.quaderia.pokupki.ui.auth.AuthViewModel

@Composable
internal fun ProfileSyncCardContent(
    syncStatus: SyncStatus,
    viewModel: AuthViewModel
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Облачная синхронизация",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )

        // isSyncing is computed once and drives both the spinner-versus-dot choice and the
        // button's enabled flag, so the two always agree.
        val isSyncing = syncStatus is SyncStatus.Syncing
        // With no else branch this when must be exhaustive, so a new SyncStatus subtype will not
        // compile until it gets a colour and label here. Only Error puts extra data in the label:
        // its message is appended after the prefix.
        val (syncColor, syncLabel) = when (syncStatus) {
            is SyncStatus.Syncing -> MaterialTheme.colorScheme.tertiary to "Синхронизация..."
            is SyncStatus.Synced -> Color(0xFF4CAF50) to "Синхронизировано"
            is SyncStatus.Offline -> Color(0xFFFFA000) to "Офлайн"
            is SyncStatus.Error -> MaterialTheme.colorScheme.error to "Ошибка: ${syncStatus.message}"
            is SyncStatus.Idle -> MaterialTheme.colorScheme.outline to "Ожидание синхронизации"
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While syncing, a 10 dp spinner takes the place of the static 10 dp dot, and both are
            // tinted with syncColor, so the row keeps the same size.
            if (isSyncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(10.dp),
                    color = syncColor,
                    strokeWidth = 2.dp
                )
            } else {
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(syncColor)
                )
            }
            // weight(1f) gives the label the width left after the 10 dp indicator and 8 dp gap, so
            // a long error message wraps instead of widening the row.
            Text(
                text = syncLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
        }

        // The button is disabled only in Syncing, so it cannot start another syncNow call
        // mid-sync. In every other state, including Error and Offline, it stays enabled.
        FilledTonalButton(
            onClick = { viewModel.syncNow() },
            enabled = !isSyncing,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Синхронизировать сейчас")
        }
    }
}
