/*
 * An edit-profile icon button that forwards each tap to onNavigateToEditProfile. The RowScope
 * receiver means it can only be placed inside a Row, such as app-bar actions.
 */
package com.quaderia.pokupki.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProfileEditButton(onNavigateToEditProfile: () -> Unit) {
    IconButton(onClick = onNavigateToEditProfile) {
        ProfileEditIcon()
    }
}

@Composable
private fun ProfileEditIcon() {
    // Screen readers announce this content description, since the button shows only an icon.
    Icon(Icons.Default.Edit, contentDescription = "Редактировать профиль")
}
