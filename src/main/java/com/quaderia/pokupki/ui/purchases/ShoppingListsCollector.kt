/*
 * On each shopping-list update, switches to a list awaited by server id once it appears; otherwise
 * moves off a selected list that has vanished.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.ShoppingList

import kotlinx.coroutines.flow.FlowCollector

internal class ShoppingListsCollector(
    private val viewModel: PurchasesViewModel
) : FlowCollector<List<ShoppingList>> {
    override suspend fun emit(value: List<ShoppingList>) {
        val pendingAutoSelectServerId = viewModel.pendingAutoSelectListServerId.value
        if (pendingAutoSelectServerId != null) {
            val target = value.find { it.serverId == pendingAutoSelectServerId }
            if (target != null) {
                // Cleared before switching so later emissions do not switch again; if the target
                // is not present yet, the request stays pending.
                viewModel.pendingAutoSelectListServerId.value = null
                viewModel.switchList(target)
                return
            }
        }
        val current = viewModel.selectedListId.value
        // Fall back to the first list only when the selected one no longer exists
        if (value.isNotEmpty() && current != null && value.none { it.id == current }) {
            viewModel.switchList(value.first())
        }
    }
}
