/*
 * Renders the heading row above a lazy list of participants, showing a fixed caption followed by
 * the participant count in parentheses.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.sync.model.ListParticipantDto

internal class ParticipantsHeaderContent(
    private val participants: List<ListParticipantDto>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = "Друзья в списке (" + participants.size + ")",
            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
