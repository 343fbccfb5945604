/*
 * Given to a lazy list as its contentType argument: for a position, it applies contentType to the
 * request stored there.
 */
package com.quaderia.pokupki.ui.friends

import com.quaderia.pokupki.data.sync.model.FriendRequestDto

class OutgoingRequestContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<FriendRequestDto>,
) : (Int) -> Any? {
    /**
     * Same list and index range as the key lookup, so types match keys.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
