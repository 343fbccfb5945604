/*
 * Binds one member to viewModel.promptRemoveMember as a no-argument () -> Unit callback.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.local.FamilyMemberEntity

internal class RemoveMemberAction(
    private val viewModel: FamilyViewModel,
    private val member: FamilyMemberEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.promptRemoveMember(member)
    }
}
