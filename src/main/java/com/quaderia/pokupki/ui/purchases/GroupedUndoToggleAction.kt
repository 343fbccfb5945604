/*
 * An undo callback for the "item checked" snackbar. It holds the view model and the item so the
 * snackbar can run it later.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.ShoppingItem

internal class GroupedUndoToggleAction internal constructor(
    private val viewModel: PurchasesViewModel,
    private val item: ShoppingItem,
) : () -> Unit {
  /**
   * Always passes false, so undo clears completion regardless of current state.
   */
  override operator fun invoke() = viewModel.toggleCompletion(item, false)
}
