/*
 * Shows the rounded screen-rotation glyph as a Compose icon whose Russian screen-reader label
 * means "rotate code".
 */
package com.quaderia.pokupki.ui.cards.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ScreenRotationIcon() {
    // Unlike ArrowBackIcon, this vector is not auto-mirrored, so it draws the same in
    // right-to-left layouts.
    Icon(
        imageVector = Icons.Rounded.ScreenRotation,
        contentDescription = "Повернуть код"
    )
}
