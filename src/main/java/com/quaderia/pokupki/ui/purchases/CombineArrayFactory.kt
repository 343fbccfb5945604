/*
 * Each invocation returns a new null-filled array with one slot per given flow.
 */
package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.Flow

class CombineArrayFactory(private val flows: Array<Flow<*>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> {
        return arrayOfNulls<Any?>(flows.size)
    }
}
