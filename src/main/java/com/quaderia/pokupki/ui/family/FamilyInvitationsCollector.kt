/*
 * Replaces the incoming invitations in the view model's UI state with each list the flow emits and
 * leaves the other fields unchanged.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.local.FamilyInvitationEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class FamilyInvitationsCollector(
    private val model: FamilyViewModel
) : FlowCollector<List<FamilyInvitationEntity>> {

    override suspend fun emit(value: List<FamilyInvitationEntity>) {
        // update reapplies the copy if another collector changed the state at the same time.
        model._uiState.update { it.copy(incomingInvitations = value) }
    }
}
