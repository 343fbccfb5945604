package com.quaderia.pokupki.ui.family

// Default content type for lazy list items: every item gets null.
internal object NullFriendContentType : (Any?) -> Nothing? {
    /**
     * Every item returns the same null type, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
