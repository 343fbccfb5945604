/*
 * Turns an item-to-key function into the index-to-key function lazy lists take, reading
 * items[index] on every call.
 */
package com.quaderia.pokupki.ui.family

/**
 * Returns the key of items[index]; an index out of range throws.
 */
public class InvitationKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
