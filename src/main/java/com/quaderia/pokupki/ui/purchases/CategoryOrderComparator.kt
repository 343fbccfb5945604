package com.quaderia.pokupki.ui.purchases

// Orders category pairs by their configured position; unknown categories go last
internal class CategoryOrderComparator<T>(
    private val categoryOrderMap: Map<String, Int>
) : Comparator<Pair<String, T>> {
    /**
     * compareValues avoids subtraction overflow with Int.MAX_VALUE; unknown categories tie, so a
     * stable sort keeps their order.
     */
    override fun compare(o1: Pair<String, T>, o2: Pair<String, T>): Int =
        compareValues(categoryOrderMap[o1.first] ?: Int.MAX_VALUE, categoryOrderMap[o2.first] ?: Int.MAX_VALUE)
}
