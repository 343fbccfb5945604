package com.quaderia.pokupki.ui.components

/**
 * Ignores its argument and always returns null; one shared instance.
 */
internal object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
