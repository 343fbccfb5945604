/*
 * Draws the settings card for bulk deletion: one row removes completed items, the other clears the
 * whole list. Counts and settings are read from uiStateDelegate, so labels follow the state and
 * each click sees the confirmDelete setting as it is at the moment of the tap. No dialogs are
 * drawn here. The rows only set the two MutableState flags the caller owns, except the path
 * without confirmation, which deletes through the view model directly.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.RemoveDone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.quaderia.pokupki.theme.cardShape

@Composable
internal fun LazyItemScope.SettingsDataSection(
    uiStateDelegate: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    showDeleteCompletedDelegate: MutableState<Boolean>,
    showClearAllDelegate: MutableState<Boolean>
) {
    Card(
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The rows stack with no spacing or dividers, since each row supplies its own padding.
        // Subtitles show live counts: a completedCount of 3 reads "Будет удалено товаров: 3", and
        // 0 switches to the empty text.
        Column {
            // Disabled at zero, so the click path never runs with nothing to delete.
            SettingActionItem(
                title = "Удалить выполненные",
                subtitle = if (uiStateDelegate.value.completedCount > 0) "Будет удалено товаров: ${uiStateDelegate.value.completedCount}" else "Нет выполненных товаров",
                icon = Icons.Rounded.RemoveDone,
                enabled = uiStateDelegate.value.completedCount > 0,
                isDestructive = false,
                onClick = {
                    // Ask for confirmation first when the setting requires it
                    if (uiStateDelegate.value.settings.confirmDelete) {
                        // This only raises the flag; the caller owning this state shows the dialog
                        // and performs the deletion.
                        showDeleteCompletedDelegate.value = true
                    } else {
                        // The snackbar is shown from the completion callback, after deletion, and
                        // passes no action label or action, so it offers no undo.
                        viewModel.deleteCompletedItems {
                            onShowSnackbar("Выполненные товары удалены", null, null)
                        }
                    }
                }
            )

            // Clearing the whole list always goes through the confirmation flag, regardless of the
            // confirmDelete setting used by the action above.
            SettingActionItem(
                title = "Очистить весь список",
                subtitle = if (uiStateDelegate.value.totalCount > 0) "Удалить все ${uiStateDelegate.value.totalCount} товаров и их фотографии" else "Список пуст",
                icon = Icons.Rounded.DeleteForever,
                enabled = uiStateDelegate.value.totalCount > 0,
                isDestructive = true,
                onClick = {
                    showClearAllDelegate.value = true
                }
            )
        }
    }
}
