/*
 * Shows a back-arrow icon button that passes each tap straight to the caller's onNavigateBack
 * callback and keeps no state of its own.
 */
package com.quaderia.pokupki.ui.people

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun PeopleSearchBackButton(
    onNavigateBack: () -> Unit,
) {
    IconButton(
        onClick = onNavigateBack,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = MaterialTheme.colorScheme.onBackground,
            )
        },
    )
}
