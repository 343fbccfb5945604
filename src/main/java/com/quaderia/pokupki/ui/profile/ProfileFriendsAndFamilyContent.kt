/*
 * Builds the body of the friends-and-family card as a class that holds three navigation callbacks.
 * Its ColumnScope invoke operator draws a header and three tappable rows for friends, family and
 * people search. The class keeps no state, and each row only forwards its tap to the matching
 * callback, so the caller owns navigation. ProfileContent creates an instance inside a Card and
 * calls invoke with that Card's ColumnScope.
 */
package com.quaderia.pokupki.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content of the "Friends and family" card on the profile screen.
 */
internal class ProfileFriendsAndFamilyContent(
    private val onNavigateToFriends: () -> Unit,
    private val onNavigateToFamily: () -> Unit,
    private val onNavigateToPeopleSearch: () -> Unit
) {
    /**
     * Member extension on ColumnScope, so it can only be invoked inside a ColumnScope where this
     * instance is also in scope, for example with(content) { invoke() } inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The outer 8dp padding keeps the rounded ripples off the card's own edge.
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // The header is plain text with no click handler. It sits inside the same 8dp column
            // padding as the rows, with its own 12dp horizontal inset.
            Text(
                text = "Друзья и семья", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Clip comes before clickable so the press ripple stays inside the 12dp rounded
            // corners; in the other order the ripple would fill a square. The transparent
            // container lets the enclosing card's color show through instead of ListItem's default
            // surface color.
            ListItem(
                headlineContent = { Text("Мои друзья") },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onNavigateToFriends),
                supportingContent = { Text("Управление вашими друзьями") },
                leadingContent = {
                    Icon(
                        Icons.Default.People,
                        contentDescription = "Друзья"
                    )
                },
                trailingContent = {
                    Icon(
                        Icons.Default.ChevronRight,
                        contentDescription = "Перейти"
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            // Dividers sit only between rows. The 8dp inset keeps them short of the row edges.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp))
            // Uses the same clip-then-clickable order and transparent container as the friends
            // row, so all three rows look and react alike.
            ListItem(
                headlineContent = { Text("Моя семья") },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onNavigateToFamily),
                supportingContent = { Text("Управление семейными аккаунтами") },
                leadingContent = { Icon(imageVector = Icons.Default.FamilyRestroom, contentDescription = "Семья") },
                trailingContent = {
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = "Перейти"
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            // Second divider, between the family and people-search rows, with the same 8dp inset
            // as the first.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp))
            // Last row, so no divider follows it.
            ListItem(
                headlineContent = { Text("Поиск людей") },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onNavigateToPeopleSearch),
                supportingContent = { Text("Найти пользователей по email") },
                leadingContent = {
                    Icon(
                        imageVector = Icons.Default.PersonSearch,
                        contentDescription = "Поиск людей"
                    )
                },
                trailingContent = {
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = "Перейти"
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }
    }
}
