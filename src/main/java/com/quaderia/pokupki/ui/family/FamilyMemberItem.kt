package com.quaderia.pokupki.ui.family

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quaderia.pokupki.data.local.FamilyMemberEntity

/**
 * Renders one member row of a lazy list. isCurrentUser and isOwner are read from the shared state,
 * so changes to that state recompose the row.
 */
internal class FamilyMemberItem(
    private val items: List<FamilyMemberEntity>,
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
        // With no change info in bits 0x6, scope is compared here: 4 means changed, 2 unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // With no change info in bits 0x30, index is compared here: 32 means changed, 16
        // unchanged.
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
            // Throws if index is outside items.
            val member = items[index]
            // This group is closed just before the trace end.
            composer.startReplaceGroup(-114589351)
            val isCurrentUser = member.userId == stateDelegate.value.currentUserId
            val isOwner = stateDelegate.value.isOwner
            composer.startReplaceGroup(827595137)
            // Rebuilt only when the viewModel instance or the member changes. Otherwise the card
            // keeps the same callback instance.
            val invalid = composer.changedInstance(viewModel) or composer.changed(member)
            var value = composer.rememberedValue()
            if (invalid || value == Composer.Empty) {
                value = FamilyMemberPrimaryAction(viewModel, member)
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onLeave = value as () -> Unit
            composer.endReplaceGroup()
            // A separate group keeps this remembered slot apart from the previous one.
            composer.startReplaceGroup(827598076)
            val invalid1 = composer.changedInstance(viewModel) or composer.changed(member)
            var value1 = composer.rememberedValue()
            if (invalid1 || value1 == Composer.Empty) {
                value1 = FamilyMemberSecondaryAction(viewModel, member)
                composer.updateRememberedValue(value1)
            }
            @Suppress("UNCHECKED_CAST")
            val onKick = value1 as () -> Unit
            composer.endReplaceGroup()
            // Passing 0 makes the card compare its own arguments.
            FamilyMemberCard(
                member,
                isCurrentUser,
                isOwner,
                onLeave,
                onKick,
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
