package com.quaderia.pokupki.ui.family

/**
 * Always returns null, whatever item it gets.
 */
public object NoFamilyItemKey : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?): Void? {
        return null
    }
}
