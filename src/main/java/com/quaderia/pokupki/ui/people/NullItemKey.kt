package com.quaderia.pokupki.ui.people

// Default item key: no key for any item.
internal object NullItemKey : (Any) -> Any? {
    /**
     * Ignores its argument, so every item maps to a null key.
     */
    override fun invoke(p1: Any): Any? = null

}
