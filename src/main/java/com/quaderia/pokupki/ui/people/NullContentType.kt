package com.quaderia.pokupki.ui.people

// Default content type: no content type for any item.
internal object NullContentType : (Any) -> Any? {
    /**
     * Ignores its argument, so every item maps to a null content type.
     */
    override fun invoke(item: Any): Any? = null

}
