/*
 * Works as a zero-argument function, building a fresh array of nulls sized to the flows.
 */
package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.Flow

class CombineArrayFactory2(private val flows: Array<Flow<*>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> {
        return arrayOfNulls<Any?>(flows.size)
    }
}
