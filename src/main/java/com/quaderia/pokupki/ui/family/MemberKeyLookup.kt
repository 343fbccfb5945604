/*
 * Feeds the item at index to key and returns that non-null result unchanged as the row's key.
 */
package com.quaderia.pokupki.ui.family

/**
 * Maps a list position to the key of the item at that position. index must be within items.
 */
public class MemberKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
