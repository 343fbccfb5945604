/*
 * Click callback for one shopping item: it opens the item's editor by id, or shows a snackbar with
 * no action when the list is read-only.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.compose.runtime.State
import com.quaderia.pokupki.data.model.ShoppingItem

internal class ItemClickAction internal constructor(
    private val onNavigateToEdit: (Long) -> Unit,
    private val item: ShoppingItem,
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    private val uiState: State<PurchasesUiState>,
) : () -> Unit {
  override operator fun invoke() {
    // The flag is read on each click, so a later mode change still applies.
    if (!uiState.value.isReadOnly)
        onNavigateToEdit(item.id)
    else
        onShowSnackbar("Режим просмотра: редактирование недоступно", null, null)
  }
}
