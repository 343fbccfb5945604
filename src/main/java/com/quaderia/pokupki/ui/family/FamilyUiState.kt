/*
 * Holds the immutable state of the family screen: the loaded family, its members, incoming
 * invitations and friends who can be invited, plus loading and action flags, messages and which
 * dialog is open. Two derived properties compute from this state whether a family exists and
 * whether the current user owns it.
 */
package com.quaderia.pokupki.ui.family

import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyInvitationEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.model.FriendshipDto

data class FamilyUiState(
    val family: FamilyEntity? = null,
    val members: List<FamilyMemberEntity> = emptyList(),
    val incomingInvitations: List<FamilyInvitationEntity> = emptyList(),
    val availableFriends: List<FriendshipDto> = emptyList(),
    val currentUserId: String = "",
    val isLoading: Boolean = false,
    val isActionInProgress: Boolean = false,
    val actionInProgressIds: Set<String> = emptySet(),
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val showCreateDialog: Boolean = false,
    val showRenameDialog: Boolean = false,
    val showInviteDialog: Boolean = false,
    val memberToRemove: FamilyMemberEntity? = null,
    val memberToTransferOwnership: FamilyMemberEntity? = null,
    val showLeaveDialog: Boolean = false,
    val showDeleteDialog: Boolean = false
) {
    val hasFamily: Boolean get() = family != null
    /**
     * Either condition grants ownership: the role string "OWNER" or an owner id equal to
     * currentUserId. With no family, both sides compare null against non-null values, so the
     * result is false.
     */
    val isOwner: Boolean get() = family?.myRole == "OWNER" || family?.ownerId == currentUserId
}
