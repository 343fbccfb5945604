/*
 * A click action for one shopping-item row. It opens the editor for that item, or in read-only
 * mode shows a snackbar with no action. It reads uiState when the click happens, so the read-only
 * check always uses the latest state, not the state at creation.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.compose.runtime.State
import com.quaderia.pokupki.data.model.ShoppingItem

internal class GroupedItemClickAction internal constructor(
    private val onNavigateToEdit: (Long) -> Unit,
    private val item: ShoppingItem,
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    private val uiState: State<PurchasesUiState>,
) : () -> Unit {
  override operator fun invoke() {
    // Navigation to the editor uses the item id and happens only when not read-only; otherwise a
    // snackbar explains.
    if (!uiState.value.isReadOnly)
        onNavigateToEdit(item.id)
    else
        onShowSnackbar("Режим просмотра: редактирование недоступно", null, null)
  }
}
