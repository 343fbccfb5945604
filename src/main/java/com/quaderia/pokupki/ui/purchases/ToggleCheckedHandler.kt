/*
 * Checkbox callback for one item: in read-only mode it only shows a snackbar; otherwise it passes
 * the new completion state to the view model, with optional vibration and an undo snackbar after
 * checking.
 */
package com.quaderia.pokupki.ui.purchases

import android.content.Context
import androidx.compose.runtime.State
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.util.HapticUtils

internal class ToggleCheckedHandler internal constructor(
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    private val context: Context,
    private val viewModel: PurchasesViewModel,
    private val item: ShoppingItem,
    private val uiState: State<PurchasesUiState>,
) : (Boolean) -> Unit {
  override operator fun invoke(checked: Boolean) {
    if (uiState.value.isReadOnly) {
      onShowSnackbar("Режим просмотра: отметка товаров недоступна", null, null)
    } else {
      // Only checking vibrates, and only when the setting allows it.
      if (checked && uiState.value.vibrateOnCheck)
          HapticUtils.performCheckVibration(context)
      viewModel.toggleCompletion(item, checked)
      // Unchecking shows no snackbar, so no undo is offered for it.
      if (checked)
          onShowSnackbar("Товар отмечен", "Отмена", UndoToggleAction(viewModel, item))
    }
  }
}
