/*
 * Handles a row's checkbox change. In read-only mode it only shows a snackbar. Otherwise it may
 * vibrate, passes the new value to the view model and, after checking, offers an undo. The
 * read-only and vibration flags are read from uiState at the moment of the change.
 */
package com.quaderia.pokupki.ui.purchases

import android.content.Context
import androidx.compose.runtime.State
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.util.HapticUtils

internal class GroupedToggleCheckedHandler internal constructor(
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    private val context: Context,
    private val viewModel: PurchasesViewModel,
    private val item: ShoppingItem,
    private val uiState: State<PurchasesUiState>,
) : (Boolean) -> Unit {
  override operator fun invoke(checked: Boolean) {
    // Read-only mode blocks toggling and shows a snackbar instead of doing nothing silently.
    if (uiState.value.isReadOnly) {
      onShowSnackbar("Режим просмотра: отметка товаров недоступна", null, null)
    } else {
      // Unchecking never vibrates; checking vibrates only if enabled.
      if (checked && uiState.value.vibrateOnCheck)
          HapticUtils.performCheckVibration(context)
      // This runs for both checking and unchecking, with the row item captured when the handler
      // was built.
      viewModel.toggleCompletion(item, checked)
      if (checked)
          // Undo is offered only after checking, not after unchecking.
          onShowSnackbar("Товар отмечен", "Отмена", GroupedUndoToggleAction(viewModel, item))
    }
  }
}
