/*
 * Passes the item at index to contentType and returns its answer; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.quaderia.pokupki.ui.family

/**
 * Maps a list position to the content type of the item at that position. The result may be null.
 */
public class MemberContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
