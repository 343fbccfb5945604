/*
 * Adapts a per-item content-type function into the index-based lambda that lazy lists take for
 * contentType.
 */
package com.quaderia.pokupki.ui.components

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Content type of the item at index; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
