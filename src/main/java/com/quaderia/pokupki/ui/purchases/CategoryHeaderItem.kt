package com.quaderia.pokupki.ui.purchases

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class CategoryHeaderItem internal constructor(
    private val categoryName: String,
    private val uiState: State<PurchasesUiState>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(itemScope: LazyItemScope) {
    // Reading the state during composition makes this header recompose when categories change.
    val ui = uiState.value
    // Matches by name only; with duplicate names, the first category supplies the icon.
    val cat = ui.categories.find { it.name == categoryName }
    // Fall back to the generic icon when the category is unknown or has no icon
    val icon = cat?.icon ?: "category"
    CategoryGroupHeader(categoryName, icon)
  }
}
