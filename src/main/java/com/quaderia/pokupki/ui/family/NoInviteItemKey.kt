package com.quaderia.pokupki.ui.family

/**
 * Always returns null for any item.
 */
public object NoInviteItemKey : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?): Void? {
        return null
    }
}
