/*
 * Puts the settings switches in a full-width card with the shared card shape and the
 * surfaceContainer color. The switch rows themselves come from SettingsSwitchesContent.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.quaderia.pokupki.theme.cardShape

class SettingsSwitchesCard(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            // apply makes the new object the receiver, so its ColumnScope.Content extension can
            // run inside the Card's column scope.
            SettingsSwitchesContent(viewModel, uiState).apply {
                Content()
            }
        }
    }
}
