/*
 * Draws one tappable row of a lazy list for a family member and lets the user toggle whether that
 * member is excluded. The class holds the member list and a shared SnapshotStateList of excluded
 * user IDs. invoke runs inside a LazyItemScope, looks up the member by index, and works out its
 * selected state from that list. A tap adds or removes the member's userId. Because the list is
 * snapshot state, the change recomposes the row with its new background, icon and text color.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.local.FamilyMemberEntity

internal class FamilyAccessItemContent(
    private val items: List<FamilyMemberEntity>,
    private val excludedMemberIds: SnapshotStateList<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // index must be within 0 until items.size, otherwise the list lookup throws.
        val member = items[index]
        // Selection is the inverse of exclusion: a member is selected unless its userId is in
        // excludedMemberIds, so an empty list means every member is selected. Reading the snapshot
        // list here makes this row recompose when the list changes.
        val isSelected = !excludedMemberIds.contains(member.userId)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The click acts on isSelected from the last composition. The userId is added
                    // only while it is absent, so this toggle never puts it into the list twice.
                    if (isSelected) {
                        excludedMemberIds.add(member.userId)
                    } else {
                        excludedMemberIds.remove(member.userId)
                    }
                },
            shape = RoundedCornerShape(10.dp),
            // Excluded members are tinted with a faded error container
            color = if (isSelected) MaterialTheme.colorScheme.surfaceContainerLow
            else MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The check icon in the primary color marks a selected member, and the plain
                // outline-colored circle marks an excluded one. contentDescription is null, so the
                // row's text is the only label.
                Icon(
                    imageVector = if (isSelected) Icons.Default.CheckCircle else Icons.Default.Circle,
                    contentDescription = null,
                    tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Shows the member's name on one line. weight(1f) gives the text the width left after
                // the icon and spacer, so long names are ellipsized.
                Text(
                    text = member.displayName.ifBlank { member.username },
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = if (isSelected) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
