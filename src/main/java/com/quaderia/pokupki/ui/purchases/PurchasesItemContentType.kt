/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.model.ShoppingItem

internal class PurchasesItemContentType(
    private val contentType: (ShoppingItem) -> Any?,
    private val items: List<ShoppingItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
