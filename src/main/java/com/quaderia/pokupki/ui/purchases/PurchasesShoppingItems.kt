package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

// Switches to the items of the selected list, or to all items when no list is selected.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun Flow<Long?>.flatMapShoppingItems(model: PurchasesViewModel) =
    flatMapLatest { listId ->
        if (listId != null) {
            // flatMapLatest cancels the previous list's collection, so a stale list never
            // overwrites the newly selected one.
            model.shoppingRepository.getShoppingItemsByList(listId)
        } else {
            model.shoppingRepository.shoppingItems
        }
    }
