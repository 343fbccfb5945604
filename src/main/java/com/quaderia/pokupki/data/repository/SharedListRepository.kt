/*
 * Declares the suspend-based contract for sharing lists with friends and families: sending,
 * accepting, declining and cancelling invitations, managing participants, and granting family
 * access and roles. Each call is keyed by a listServerId, userId, familyId or invitationId string
 * and returns an AuthApiResult. Incoming invitations are held in a StateFlow, so the current list
 * can be read at any time, while listShareEvents and refreshTrigger are plain Flows with no
 * current value. notifyRefresh is the only member that is not a suspend function.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.FamilyMemberAccessConfig
import com.quaderia.pokupki.data.sync.model.ListAccessResponse
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListShareEventDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SharedListRepository {
    /**
     * Being a StateFlow, this always holds a value, so a new collector receives the last known
     * invitation list straight away.
     */
    val incomingInvitations: StateFlow<List<ListShareInvitationDto>>
    val listShareEvents: Flow<ListShareEventDto>
    val refreshTrigger: Flow<Unit>

    /**
     * source defaults to "refresh" when a caller passes no tag of its own.
     */
    suspend fun refreshIncomingInvitations(source: String = "refresh"): AuthApiResult<List<ListShareInvitationDto>>
    suspend fun getIncomingInvitations(): AuthApiResult<List<ListShareInvitationDto>>
    suspend fun getOutgoingInvitations(): AuthApiResult<List<ListShareInvitationDto>>
    /**
     * Roles are plain strings, so this interface does not limit which values are passed; role
     * defaults to "EDITOR".
     */
    suspend fun shareList(
        listServerId: String,
        friendUserId: String,
        role: String = "EDITOR",
    ): AuthApiResult<ListShareInvitationDto>
    /**
     * Called with only the two ids, this shares with role "EDITOR", accessMode "ALL_FAMILY" and an
     * empty memberAccess list.
     */
    suspend fun shareListWithFamily(
        listServerId: String,
        familyId: String,
        role: String = "EDITOR",
        accessMode: String = "ALL_FAMILY",
        memberAccess: List<FamilyMemberAccessConfig> = emptyList(),
    ): AuthApiResult<ListFamilyDto>
    /**
     * Unlike shareListWithFamily, accessMode has no default here, so every caller must choose it,
     * while role and memberAccess still default to "EDITOR" and an empty list.
     */
    suspend fun updateFamilyAccess(
        listServerId: String,
        familyId: String,
        accessMode: String,
        role: String = "EDITOR",
        memberAccess: List<FamilyMemberAccessConfig> = emptyList(),
    ): AuthApiResult<ListFamilyDto>
    suspend fun updateFamilyRole(listServerId: String, familyId: String, role: String): AuthApiResult<ListFamilyDto>
    /**
     * Removals report a Boolean, not a DTO, as removeParticipant does too.
     */
    suspend fun removeFamilyAccess(listServerId: String, familyId: String): AuthApiResult<Boolean>
    suspend fun getListFamily(listServerId: String): AuthApiResult<ListFamilyDto>
    suspend fun getParticipants(listServerId: String): AuthApiResult<List<ListParticipantDto>>
    suspend fun getListAccess(listServerId: String): AuthApiResult<ListAccessResponse>
    suspend fun updateParticipantRole(
        listServerId: String,
        targetUserId: String,
        role: String,
    ): AuthApiResult<ListParticipantDto>
    suspend fun removeParticipant(listServerId: String, targetUserId: String): AuthApiResult<Boolean>
    /**
     * Accepting yields a participant, whereas declining or cancelling yields the invitation
     * itself.
     */
    suspend fun acceptInvitation(invitationId: String): AuthApiResult<ListParticipantDto>
    suspend fun declineInvitation(invitationId: String): AuthApiResult<ListShareInvitationDto>
    suspend fun cancelInvitation(invitationId: String): AuthApiResult<ListShareInvitationDto>
    /**
     * Not a suspend function, so it can be called from outside a coroutine.
     */
    fun notifyRefresh()
}
