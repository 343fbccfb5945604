/*
 * Declares the family contract. getFamily, getMembers and getIncomingInvitations expose local
 * entities as Flows, and getFamilyEvents streams realtime events. The suspend members return
 * AuthApiResult with DTOs and take explicit family, user or invitation ids. clearLocalData returns
 * nothing.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyInvitationEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.FamilyDetailDto
import com.quaderia.pokupki.data.sync.model.FamilyDto
import com.quaderia.pokupki.data.sync.model.FamilyInvitationDto
import com.quaderia.pokupki.data.sync.model.ListShareEventDto

import kotlinx.coroutines.flow.Flow

interface FamilyRepository {
    /**
     * The emitted family is nullable, so collectors must handle having none.
     */
    fun getFamily(): Flow<FamilyEntity?>
    fun getMembers(): Flow<List<FamilyMemberEntity>>
    fun getIncomingInvitations(): Flow<List<FamilyInvitationEntity>>
    /**
     * Realtime family events, read in the shape of list-sharing events.
     */
    fun getFamilyEvents(): Flow<ListShareEventDto>

    suspend fun createFamily(name: String): AuthApiResult<FamilyDetailDto>
    /**
     * A success may carry null, which callers must tell apart from an Error result.
     */
    suspend fun refreshFamily(): AuthApiResult<FamilyDetailDto?>
    suspend fun renameFamily(familyId: String, name: String): AuthApiResult<FamilyDto>
    suspend fun deleteFamily(familyId: String): AuthApiResult<Boolean>
    suspend fun leaveFamily(familyId: String): AuthApiResult<Boolean>
    /**
     * Returns the full family detail rather than a Boolean, unlike removeMember and leaveFamily.
     */
    suspend fun transferOwnership(familyId: String, newOwnerUserId: String): AuthApiResult<FamilyDetailDto>
    suspend fun removeMember(familyId: String, userId: String): AuthApiResult<Boolean>
    suspend fun refreshInvitations(): AuthApiResult<List<FamilyInvitationDto>>
    suspend fun inviteFriend(familyId: String, friendUserId: String): AuthApiResult<FamilyInvitationDto>
    suspend fun acceptInvitation(invitationId: String): AuthApiResult<FamilyDetailDto>
    suspend fun declineInvitation(invitationId: String): AuthApiResult<Boolean>
    suspend fun clearLocalData()
}
