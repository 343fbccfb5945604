/*
 * Selects the list for each requested id when that list exists; otherwise keeps any current
 * selection, or selects the default list if there is none.
 */
package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedListCollector(
    private val viewModel: PurchasesViewModel
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // A null id skips the lookup.
        val list = value?.let { viewModel.shoppingRepository.getListById(it) }
        if (list != null) {
            viewModel.selectedListId.value = list.id
        } else if (viewModel.selectedListId.value == null) {
            val defaultList = viewModel.shoppingRepository.getOrCreateDefaultList()
            viewModel.selectedListId.value = defaultList.id
        }
    }
}
