package com.quaderia.pokupki.ui.family

// Maps a lazy list index to the key of the item at that position.
internal class FriendKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
