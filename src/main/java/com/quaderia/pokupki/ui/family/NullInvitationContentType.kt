/*
 * Ignores its argument, so all items share one null content type.
 */
package com.quaderia.pokupki.ui.family

/**
 * Always returns null for any item.
 */
public object NullInvitationContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
