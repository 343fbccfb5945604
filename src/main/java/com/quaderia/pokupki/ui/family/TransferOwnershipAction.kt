/*
 * Binds one member to viewModel.promptTransferOwnership so it can be passed where a () -> Unit is
 * expected.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.local.FamilyMemberEntity

internal class TransferOwnershipAction(
    private val viewModel: FamilyViewModel,
    private val member: FamilyMemberEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.promptTransferOwnership(member)
    }
}
