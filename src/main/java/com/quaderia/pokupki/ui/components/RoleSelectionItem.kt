/*
 * Draws a lazy-list row with a heading and two equal-width filter chips that read and write a
 * caller-owned MutableState holding the role string. Each chip's selection comes only from
 * comparing that state with "EDITOR" or "VIEWER", so any other value set from outside leaves
 * neither chip selected. A click overwrites the state, and both chips recompose from the new
 * value.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Chips switch the family's default role between "EDITOR" and "VIEWER"; another title serves
// the role of a friend.
@Composable
internal fun LazyItemScope.RoleSelectionItem(defaultRole: MutableState<String>, title: String = "Базовая роль для семьи:") {
    // One spacing value for the chip row, matching the column's 8 dp gap.
    val horizontalArrangement = Arrangement.spacedBy(8.dp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        Text(text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold)
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top) {
            // Modifier.weight(1f) on both chips splits the row width evenly, and the icon has no
            // content description because the label text already names the role.
            FilterChip(
                selected = defaultRole.value == "EDITOR",
                onClick = { defaultRole.value = "EDITOR" },
                label = { Text("Редактор") },
                modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp)) })
            // Clicking the chip that is already selected writes the same value again, so a chip
            // cannot be deselected.
            FilterChip(
                selected = defaultRole.value == "VIEWER",
                onClick = { defaultRole.value = "VIEWER" },
                label = { Text("Читатель") },
                modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(18.dp)) })
        }
    }
}
