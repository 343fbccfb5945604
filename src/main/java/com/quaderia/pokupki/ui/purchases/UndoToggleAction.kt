/*
 * Undo callback that sets the captured item back to not completed through the view model.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.ShoppingItem

internal class UndoToggleAction internal constructor(
    private val viewModel: PurchasesViewModel,
    private val item: ShoppingItem,
) : () -> Unit {
  override operator fun invoke() = viewModel.toggleCompletion(item, false)
}
