/*
 * Pairs a lookup id with a display label and vector icon.
 */
package com.quaderia.pokupki.util

import androidx.compose.ui.graphics.vector.ImageVector

data class CategoryIconItem(
    val id: String,
    val displayName: String,
    val icon: ImageVector
)
