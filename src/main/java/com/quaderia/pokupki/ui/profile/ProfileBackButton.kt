/*
 * A back button that forwards each tap to the caller's onNavigateBack. Its auto-mirrored arrow
 * flips to point the correct way in right-to-left layouts.
 */
package com.quaderia.pokupki.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ProfileBackButton(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        ProfileBackIcon()
    }
}

@Composable
private fun ProfileBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}
