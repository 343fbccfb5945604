/*
 * Shows the add screen's button caption, "Сохранить" in edit mode and "Добавить" otherwise, from
 * the observed state.
 */
package com.quaderia.pokupki.ui.addedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AddEditButtonLabel(uiState: State<AddEditUiState>) {
    // Reading uiState.value during composition makes the label recompose whenever edit mode
    // changes.
    Text(
        text = if (uiState.value.isEditMode) "Сохранить" else "Добавить",
        style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp)
    )
}
