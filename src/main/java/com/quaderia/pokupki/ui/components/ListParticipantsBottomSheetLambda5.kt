package com.quaderia.pokupki.ui.components

import androidx.compose.runtime.Composer
import com.quaderia.pokupki.data.sync.model.ListFamilyDto

// Re-runs the participants sheet content with the captured arguments and change flags.
class ListParticipantsBottomSheetLambda5(
    val title: String,
    val participants: List<Any?>,
    val family: ListFamilyDto?,
    val members: List<Any?>,
    val isOwner: Boolean,
    val ownerName: String?,
    val canEdit: Boolean,
    val onDismiss: () -> Unit,
    val onSave: () -> Unit,
    val onMemberAction: (String, ListPermissionLevel) -> Unit,
    val onRoleChange: (String) -> Unit,
    val onRemove: (ListParticipantDto) -> Unit,
    val onItem: (String, String?, String) -> Unit,
    val onAdd: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer?, Int) -> Unit {
    /**
     * The three change masks are forwarded exactly as captured when this object was built. They
     * describe the original call, not this re-run. Only composer and force come from the caller.
     */
    override fun invoke(composer: Composer?, force: Int) {
        listParticipantsBottomSheetContent(
            title, participants, family, members,
            isOwner, ownerName, canEdit, onDismiss,
            onSave, onMemberAction, onRoleChange,
            onRemove, onItem, onAdd,
            changed, changed1, changed2,
            composer, force)
    }
}
