/*
 * Shows a clear icon only while the search query has text, and a tap asks the view model to clear
 * it.
 */
package com.quaderia.pokupki.ui.people

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun PeopleSearchClearQueryButton(
    viewModel: PeopleSearchViewModel,
    state: State<PeopleSearchUiState>,
) {
    // Reading state.value here makes the button appear or vanish as the query changes, and an
    // empty query emits nothing.
    if (state.value.query.isNotEmpty()) {
        IconButton(
            onClick = { viewModel.clearQuery() },
            content = {
                Icon(
                    imageVector = Icons.Filled.Clear,
                    contentDescription = "Очистить",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
    }
}
