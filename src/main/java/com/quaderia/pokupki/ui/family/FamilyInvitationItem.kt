package com.quaderia.pokupki.ui.family

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quaderia.pokupki.data.local.FamilyInvitationEntity

/**
 * Renders one invitation row of a lazy list. Reading stateDelegate.value inside the body makes the
 * row recompose when the shared UI state changes.
 */
internal class FamilyInvitationItem(
    private val items: List<FamilyInvitationEntity>,
    private val viewModel: FamilyViewModel,
    private val stateDelegate: State<FamilyUiState>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When bits 0x6 are zero the caller passed no change info for scope, so it is compared
        // here: 4 marks it changed, 2 unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Same for index in bits 0x30: 32 marks it changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip recomposition when neither the scope nor the index changed.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            // This group closes just before the trace end; every start needs its matching end.
            composer.startReplaceGroup(-117071366)
            val isActionInProgress = stateDelegate.value.actionInProgressIds.contains(item.id)
            composer.startReplaceGroup(827514017)
            // The callback is rebuilt only when the viewModel instance or the item changes.
            // Otherwise the same instance is reused, so the card sees stable lambdas.
            val invalid = composer.changedInstance(viewModel) or composer.changed(item)
            var value = composer.rememberedValue()
            if (invalid || value == Composer.Empty) {
                value = FamilyInvitationPrimaryAction(viewModel, item)
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onAccept = value as () -> Unit
            composer.endReplaceGroup()
            // Each remembered callback sits in its own group so the two do not read each other's
            // slot.
            composer.startReplaceGroup(827516802)
            val invalid1 = composer.changedInstance(viewModel) or composer.changed(item)
            var value1 = composer.rememberedValue()
            if (invalid1 || value1 == Composer.Empty) {
                value1 = FamilyInvitationSecondaryAction(viewModel, item)
                composer.updateRememberedValue(value1)
            }
            @Suppress("UNCHECKED_CAST")
            val onDecline = value1 as () -> Unit
            composer.endReplaceGroup()
            // Passing 0 gives the card no change info, so it compares its own arguments.
            FamilyInvitationCard(
                item,
                isActionInProgress,
                onAccept,
                onDecline,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
