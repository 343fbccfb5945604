/*
 * Looks the item up by index and returns the caller's key for it. This lets a lazy list keep a
 * row's state with its item when items move. An index outside items throws.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.ShoppingItem

/**
 * Adapts a per-item key to index-based form; keys must be unique across items.
 */
internal class PurchasesGroupedItemKey(
    private val key: (ShoppingItem) -> Any,
    private val items: List<ShoppingItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
