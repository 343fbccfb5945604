package com.quaderia.pokupki.ui.frequent

import com.quaderia.pokupki.data.model.FrequentItem
import kotlin.jvm.internal.Lambda

class FrequentItemKeyLambda(
    private val key: Function1<FrequentItem?, Any>,
    private val items: List<FrequentItem>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Maps a lazy-list position to its item's key; index must be within items.
        return key.invoke(items[index])
    }
}
