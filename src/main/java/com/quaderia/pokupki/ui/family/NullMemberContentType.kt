/*
 * The argument is never read, and every item maps to the same null type.
 */
package com.quaderia.pokupki.ui.family

/**
 * Always returns null, whatever item it gets.
 */
public object NullMemberContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
