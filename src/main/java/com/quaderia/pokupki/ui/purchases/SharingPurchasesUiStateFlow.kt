/*
 * Produces the purchase screen's full state by combining the base purchase state with sharing and
 * family flows, and rebuilds it on every emission. Flow 0 must emit PurchasesUiState. Flows 1 to
 * 12 must follow the order buildState reads: role, participants, invitations, friends, loading
 * flag, error message, success message, share dialog flag, participants dialog flag, own family,
 * the active list's family and family members. An array of fewer than 13 flows fails with an index
 * error when the first combined array is built.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

internal class SharingPurchasesUiStateFlow(
    private val flows: Array<Flow<Any?>>
) : Flow<PurchasesUiState> {
    /**
     * Each collect starts its own combination, so every collector subscribes to all the source
     * flows separately.
     */
    override suspend fun collect(collector: FlowCollector<PurchasesUiState>) {
        // combineTransform emits nothing until every flow has emitted once; after that, any single
        // emission rebuilds the whole state.
        combineTransform(*flows) { os ->
            emit(buildState(os))
        }.collect(collector)
    }
}

// Overlays the sharing and family values onto the base state taken from the first flow.
@Suppress("UNCHECKED_CAST")
private fun buildState(os: Array<Any?>): PurchasesUiState {
    // The flows' order must match these indices: a mismatch throws ClassCastException at
    // collection time, since casts are unchecked.
    val baseState = os[0] as PurchasesUiState

    // Fields read with as? become null when the value is null or of another type; the other casts
    // throw instead.
    return baseState.copy(
        activeListRole = os[1] as String,
        activeListParticipants = os[2] as List<ListParticipantDto>,
        incomingInvitations = os[3] as List<ListShareInvitationDto>,
        friendsList = os[4] as List<FriendshipDto>,
        isSharingLoading = os[5] as Boolean,
        shareErrorMessage = os[6] as? String,
        shareSuccessMessage = os[7] as? String,
        showShareDialog = os[8] as Boolean,
        showParticipantsDialog = os[9] as Boolean,
        myFamily = os[10] as? FamilyEntity,
        activeListFamily = os[11] as? ListFamilyDto,
        myFamilyMembers = os[12] as List<FamilyMemberEntity>
    )
}
