/*
 * Shows one row of a lazy list with a family's name as a title, in the theme's primary color.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.quaderia.pokupki.data.sync.model.ListFamilyDto

@Composable
internal fun LazyItemScope.FamilyTitleItem(family: ListFamilyDto) {
    // The name goes unchanged between guillemets after a fixed prefix, so an empty name gives
    // empty quotes.
    val title = "Семья «${family.name}»"
    Text(text = title,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium)
}
