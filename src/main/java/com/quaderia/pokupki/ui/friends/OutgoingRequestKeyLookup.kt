/*
 * Given to a lazy list as its key argument: for a position, it applies key to the request stored
 * there.
 */
package com.quaderia.pokupki.ui.friends

import com.quaderia.pokupki.data.sync.model.FriendRequestDto

class OutgoingRequestKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<FriendRequestDto>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless index is a valid position in items.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
