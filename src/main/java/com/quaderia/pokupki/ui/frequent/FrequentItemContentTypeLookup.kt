/*
 * Given to a lazy list as its contentType argument: the list calls it with a position and gets
 * contentType applied to that item.
 */
package com.quaderia.pokupki.ui.frequent

import com.quaderia.pokupki.data.model.FrequentItem

class FrequentItemContentTypeLookup(
    private val contentType: Function1<FrequentItem?, Any?>,
    private val items: List<FrequentItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Maps a lazy-list position to its item's content type; index must be within items.
        return contentType.invoke(items[index])
    }
}
