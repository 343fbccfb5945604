/*
 * Adapts one family's entry for a lazy list by passing it to FamilyParticipantItem. That item's
 * callbacks are wired to this class's dialog state and its optional role and removal handlers.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quaderia.pokupki.data.sync.model.ListFamilyDto

internal class FamilyListItemContent(
    private val family: ListFamilyDto,
    private val isOwner: Boolean,
    private val onUpdateFamilyRole: ((String) -> Unit)?,
    private val onRemoveFamilyAccess: (() -> Unit)?,
    private val showFamilyConfigDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The arguments are positional, so their order must match FamilyParticipantItem's
        // parameters. The configure action only sets showFamilyConfigDialog to true. When a
        // handler is null, ?.invoke makes that action do nothing.
        FamilyParticipantItem(
            family,
            isOwner,
            { showFamilyConfigDialog.value = true },
            { newRole -> onUpdateFamilyRole?.invoke(newRole) },
            { onRemoveFamilyAccess?.invoke() }
        )
    }
}
