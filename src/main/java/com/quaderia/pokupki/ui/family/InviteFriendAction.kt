/*
 * Binds a friend to an invite callback as a no-argument function that callers can invoke directly.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.sync.model.PublicUserDto

internal class InviteFriendAction(
    private val friend: PublicUserDto,
    private val isActionInProgress: Boolean,
    private val onInvite: (String) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // A blank id or an action already in progress makes this call do nothing.
        if (friend.id.isBlank() || isActionInProgress) return
        onInvite(friend.id)
    }
}
