/*
 * Shows the members section heading with a count taken from uniqueMembers.size. The number is
 * whatever list the caller passes, since this code does no deduplication of its own.
 */
package com.quaderia.pokupki.ui.family

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.local.FamilyMemberEntity

@Composable
internal fun LazyItemScope.FamilyMembersTitle(uniqueMembers: List<FamilyMemberEntity>) {
    // An empty list shows a count of 0.
    Text(
        text = "Участники (${uniqueMembers.size})",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
}
