/*
 * Writes each emitted member list into the view model's UI state, so an empty list clears the
 * shown members.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.local.FamilyMemberEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class FamilyMembersCollector(
    private val model: FamilyViewModel
) : FlowCollector<List<FamilyMemberEntity>> {

    override suspend fun emit(value: List<FamilyMemberEntity>) {
        model._uiState.update { it.copy(members = value) }
    }
}
