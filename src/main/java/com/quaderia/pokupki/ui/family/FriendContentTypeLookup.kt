package com.quaderia.pokupki.ui.family

// Maps a lazy list index to the content type of the item at that position.
internal class FriendContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * Like FriendKeyLookup, an out-of-range index throws IndexOutOfBoundsException before contentType
     * runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
