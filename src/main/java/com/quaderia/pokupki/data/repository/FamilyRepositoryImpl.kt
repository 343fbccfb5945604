/*
 * Keeps local family data in step with the server. Most calls pass through the refresh-token
 * coordinator to the auth API, and only a Success result is written to the DAO, so the flows
 * returned by the getters then emit the new state. Reads come straight from DAO flows, and live
 * family events come from the web socket client. A failed call changes no family state and is
 * returned to the caller unchanged.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.local.FamilyDao
import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyInvitationEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.SyncWebSocketClient
import com.quaderia.pokupki.data.sync.model.FamilyDetailDto
import com.quaderia.pokupki.data.sync.model.FamilyDto
import com.quaderia.pokupki.data.sync.model.FamilyInvitationDto
import com.quaderia.pokupki.data.sync.model.ListShareEventDto
import com.quaderia.pokupki.data.sync.model.asListShareEvents
import kotlinx.coroutines.flow.Flow

class FamilyRepositoryImpl(
    private val familyDao: FamilyDao,
    private val authApiClient: AuthApiClient,
    private val tokenStorage: AuthTokenStorage,
    private val syncWebSocketClient: SyncWebSocketClient,
    private val coordinator: RefreshTokenCoordinator? = null
) : FamilyRepository {
    /**
     * The coordinator is built from the token storage and API client only when none is injected.
     * It is created on the first call that needs a token and reused after that.
     */
    private val coord by lazy { coordinator ?: RefreshTokenCoordinator(tokenStorage, authApiClient) }

    override fun getFamily(): Flow<FamilyEntity?> = familyDao.getFamily()
    override fun getMembers(): Flow<List<FamilyMemberEntity>> = familyDao.getMembers()
    override fun getIncomingInvitations(): Flow<List<FamilyInvitationEntity>> = familyDao.getIncomingInvitations()
    override fun getFamilyEvents(): Flow<ListShareEventDto> = syncWebSocketClient.familyEvents.asListShareEvents()

    /**
     * Every server call goes through here. The lambda receives the access token string from the
     * coordinator and must return the API result.
     */
    private suspend fun <T> withValidToken(action: suspend (String) -> AuthApiResult<T>): AuthApiResult<T> {
        return coord.withValidToken(action)
    }

    override suspend fun refreshFamily(): AuthApiResult<FamilyDetailDto?> {
        val result = withValidToken { authApiClient.getCurrentFamily(it) }
        if (result is AuthApiResult.Success) {
            val detail = result.data
            // A successful response with null data means the user has no family. The family row
            // and member list are then cleared rather than left stale.
            if (detail != null) {
                familyDao.setFamilyState(
                    family = detail.family.toEntity(),
                    members = detail.members.map { it.toEntity() }
                )
            } else {
                familyDao.setFamilyState(null, emptyList())
            }
        }
        // Invitations are refreshed whatever the family outcome, even after a failure. Only the
        // family result is returned, so an invitation error never reaches the caller.
        refreshInvitations()
        return result
    }

    override suspend fun refreshInvitations(): AuthApiResult<List<FamilyInvitationDto>> {
        val result = withValidToken { authApiClient.getIncomingFamilyInvitations(it) }
        if (result is AuthApiResult.Success) {
            // The stored invitations are replaced by the server list as a whole, so an empty list
            // clears all of them.
            familyDao.setInvitations(result.data.map { it.toEntity() })
        }
        return result
    }

    override suspend fun createFamily(name: String): AuthApiResult<FamilyDetailDto> {
        val result = withValidToken { authApiClient.createFamily(it, name) }
        if (result is AuthApiResult.Success) {
            familyDao.setFamilyState(
                family = result.data.family.toEntity(),
                members = result.data.members.map { it.toEntity() }
            )
        }
        return result
    }

    override suspend fun renameFamily(familyId: String, name: String): AuthApiResult<FamilyDto> {
        val result = withValidToken { authApiClient.updateFamilyName(it, familyId, name) }
        if (result !is AuthApiResult.Success) return result
        val current = familyDao.getFamilyDirect()
        // Only the stored family with the renamed id is updated; a different or absent local
        // family is left as is. Name and updatedAt come from the server response, not the
        // argument.
        if (current != null && current.serverId == familyId) {
            familyDao.insertFamily(current.copy(name = result.data.name, updatedAt = result.data.updatedAt))
        }
        return result
    }

    override suspend fun deleteFamily(familyId: String): AuthApiResult<Boolean> {
        val result = withValidToken { authApiClient.deleteFamily(it, familyId) }
        if (result is AuthApiResult.Success) {
            // Deleting and leaving both end membership, so both clear the family and its members
            // in the same way.
            familyDao.setFamilyState(null, emptyList())
        }
        return result
    }

    override suspend fun leaveFamily(familyId: String): AuthApiResult<Boolean> {
        val result = withValidToken { authApiClient.leaveFamily(it, familyId) }
        if (result is AuthApiResult.Success) {
            familyDao.setFamilyState(null, emptyList())
        }
        return result
    }

    override suspend fun removeMember(familyId: String, userId: String): AuthApiResult<Boolean> {
        val result = withValidToken { authApiClient.removeFamilyMember(it, familyId, userId) }
        // The removal response carries only a Boolean, so members are reloaded through
        // refreshFamily. Its own result is discarded, and the removal result is what gets
        // returned.
        if (result is AuthApiResult.Success) refreshFamily()
        return result
    }

    override suspend fun transferOwnership(familyId: String, newOwnerUserId: String): AuthApiResult<FamilyDetailDto> {
        val result = withValidToken { authApiClient.transferFamilyOwnership(it, familyId, newOwnerUserId) }
        if (result is AuthApiResult.Success) {
            familyDao.setFamilyState(
                family = result.data.family.toEntity(),
                members = result.data.members.map { it.toEntity() }
            )
        }
        return result
    }

    override suspend fun inviteFriend(familyId: String, friendUserId: String): AuthApiResult<FamilyInvitationDto> {
        // The invitation result is returned without writing anything locally.
        return withValidToken { authApiClient.inviteFamilyMember(it, familyId, friendUserId) }
    }

    override suspend fun acceptInvitation(invitationId: String): AuthApiResult<FamilyDetailDto> {
        val result = withValidToken { authApiClient.acceptFamilyInvitation(it, invitationId) }
        if (result !is AuthApiResult.Success) return result
        familyDao.setFamilyState(
            family = result.data.family.toEntity(),
            members = result.data.members.map { it.toEntity() }
        )
        // After joining, the accepted invitation is dropped from the stored list so it no longer
        // appears among incoming invitations.
        familyDao.removeInvitation(invitationId)
        return result
    }

    override suspend fun declineInvitation(invitationId: String): AuthApiResult<Boolean> {
        val result = withValidToken { authApiClient.declineFamilyInvitation(it, invitationId) }
        if (result is AuthApiResult.Success) familyDao.removeInvitation(invitationId)
        return result
    }

    /**
     * Makes no server call and needs no token; it only empties the local family state and
     * invitations.
     */
    override suspend fun clearLocalData() {
        familyDao.setFamilyState(null, emptyList())
        familyDao.clearInvitations()
    }

}
