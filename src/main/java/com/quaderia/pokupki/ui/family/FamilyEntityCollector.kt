/*
 * Copies each emitted family entity, null included, into the view model's UI state, and rereads
 * the stored user id with it.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.local.FamilyEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class FamilyEntityCollector(
    private val model: FamilyViewModel
) : FlowCollector<FamilyEntity?> {

    override suspend fun emit(value: FamilyEntity?) {
        model._uiState.update {
            // A missing stored user id becomes an empty string.
            it.copy(
                family = value,
                currentUserId = model.tokenStorage.getUserId() ?: ""
            )
        }
    }
}
