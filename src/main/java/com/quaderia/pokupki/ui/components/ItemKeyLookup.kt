/*
 * Turns a per-item key function into a lookup by position, so an index yields its item's key.
 */
package com.quaderia.pokupki.ui.components

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
