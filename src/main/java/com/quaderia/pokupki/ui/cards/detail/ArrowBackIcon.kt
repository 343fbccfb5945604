/*
 * Shows the rounded back arrow as a Compose icon with a Russian screen-reader label meaning
 * "Back".
 */
package com.quaderia.pokupki.ui.cards.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ArrowBackIcon() {
    // The auto-mirrored variant flips in right-to-left layouts, so it keeps pointing toward the
    // start edge.
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Назад"
    )
}
