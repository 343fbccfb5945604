/*
 * Shows a small text label for a participant's role. Both the wording and the color depend only on
 * isEditor.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class FamilyParticipantRoleLabel(
    private val isEditor: Boolean
) {
    @Composable
    operator fun invoke() {
        // An editor gets the editor wording in onSecondaryContainer. Any participant with isEditor
        // false gets the other wording in onSurfaceVariant, so only two roles can appear here.
        Text(
            text = if (isEditor) "Редактор" else "Читатель",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = if (isEditor) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
