/*
 * Function object that ignores its argument and always returns null, whatever item is passed.
 */
package com.quaderia.pokupki.ui.components

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
