/*
 * Runs list-sharing, invitation, participant and family-access requests against the auth API, each
 * through a refresh-token coordinator that hands a token string to the request lambda. The results
 * come back unchanged. Only incoming invitations are cached, in a StateFlow.
 * refreshIncomingInvitations overwrites that cache on a successful fetch, and accept and decline
 * first drop the invitation locally and then refetch. Share events are the websocket client's
 * stream mapped by asListShareEvents. notifyRefresh pushes signals through a one-slot shared flow
 * that collectors can use to reload.
 */
package com.quaderia.pokupki.data.repository

import android.util.Log

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.SyncWebSocketClient
import com.quaderia.pokupki.data.sync.model.FamilyMemberAccessConfig
import com.quaderia.pokupki.data.sync.model.ListAccessResponse
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto
import com.quaderia.pokupki.data.sync.model.ListShareEventDto
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto
import com.quaderia.pokupki.data.sync.model.asListShareEvents

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SharedListRepositoryImpl(
    private val authApiClient: AuthApiClient,
    private val tokenStorage: AuthTokenStorage,
    private val syncWebSocketClient: SyncWebSocketClient,
    private val coordinator: RefreshTokenCoordinator? = null
) : SharedListRepository {

    /**
     * Starts empty, so collectors see an empty list until the first successful refresh. A failed
     * fetch leaves the previous list in place.
     */
    private val _incomingInvitations = MutableStateFlow<List<ListShareInvitationDto>>(emptyList())
    override val incomingInvitations: StateFlow<List<ListShareInvitationDto>> = _incomingInvitations
    /**
     * Mapped once at construction, so every collector of this property shares the same mapped flow
     * object.
     */
    override val listShareEvents: Flow<ListShareEventDto> = syncWebSocketClient.listShareEvents.asListShareEvents()

    /**
     * With replay 0, late subscribers miss earlier signals. The one-slot buffer with DROP_OLDEST
     * lets tryEmit return without suspending, so a burst of notifications reaching a slow
     * collector collapses into one pending signal.
     */
    private val _refreshTrigger = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val refreshTrigger: Flow<Unit> = _refreshTrigger

    // Uses the injected coordinator, or builds one from this repository's own dependencies on first use
    private val activeCoordinator: RefreshTokenCoordinator by lazy {
        coordinator ?: RefreshTokenCoordinator(tokenStorage, authApiClient)
    }

    /**
     * The coordinator chooses the token passed to block, so every API method below writes its
     * request as a lambda over that token instead of reading storage itself.
     */
    private suspend fun <T> withValidToken(block: suspend (String) -> AuthApiResult<T>): AuthApiResult<T> {
        return activeCoordinator.withValidToken(block)
    }

    override fun notifyRefresh() {
        // When nobody is collecting, the signal is discarded rather than queued for later.
        _refreshTrigger.tryEmit(Unit)
    }

    /**
     * source only labels the log lines, for example "accept" or "decline". It does not change what
     * is fetched.
     */
    override suspend fun refreshIncomingInvitations(source: String): AuthApiResult<List<ListShareInvitationDto>> {
        val result = getIncomingInvitations()
        if (result is AuthApiResult.Success) {
            _incomingInvitations.value = result.data
            
            // Logs at most the first 8 characters of the user id, so a shorter id is logged whole.
            // A null id is logged as "anon".
            val userIdPrefix = tokenStorage.getUserId()?.take(8) ?: "anon"
            result.data.forEach { invite ->
                Log.d("ListInvitation", 
                    "userId=$userIdPrefix invitationId=${invite.id} listId=${invite.listId} status=${invite.status} source=$source")
            }
        }
        // A failed result is returned as well, with the cached list left untouched.
        return result
    }

    override suspend fun shareList(listServerId: String, friendUserId: String, role: String): AuthApiResult<ListShareInvitationDto> {
        return withValidToken { authApiClient.shareList(it, listServerId, friendUserId, role) }
    }

    override suspend fun getIncomingInvitations(): AuthApiResult<List<ListShareInvitationDto>> {
        return withValidToken { authApiClient.getIncomingListInvitations(it) }
    }

    /**
     * Outgoing invitations are fetched fresh on every call and never cached.
     */
    override suspend fun getOutgoingInvitations(): AuthApiResult<List<ListShareInvitationDto>> {
        return withValidToken { authApiClient.getOutgoingListInvitations(it) }
    }

    override suspend fun acceptInvitation(invitationId: String): AuthApiResult<ListParticipantDto> {
        // The cache changes only on success, so a failed accept keeps the invitation listed.
        val result = withValidToken { authApiClient.acceptListInvitation(it, invitationId) }
        if (result is AuthApiResult.Success) {
            // Remove from local state so badge count drops immediately
            _incomingInvitations.update { list -> list.filterNot { it.id == invitationId } }
            // Then refresh from server to ensure consistency
            refreshIncomingInvitations("accept")
        }
        return result
    }

    override suspend fun declineInvitation(invitationId: String): AuthApiResult<ListShareInvitationDto> {
        // Unlike accept, the local removal below runs whatever this call returns, so a failed
        // decline still hides the invitation until a later successful refresh restores it.
        val result = withValidToken { authApiClient.declineListInvitation(it, invitationId) }
        // Remove from local state so badge count drops immediately regardless of success/fail
        _incomingInvitations.update { list -> list.filterNot { it.id == invitationId } }
        // The refresh outcome is discarded, and the caller gets the decline result.
        refreshIncomingInvitations("decline")
        return result
    }

    override suspend fun cancelInvitation(invitationId: String): AuthApiResult<ListShareInvitationDto> {
        // Cancelling acts on the sender's side, so the incoming cache is not updated here.
        return withValidToken { authApiClient.cancelListInvitation(it, invitationId) }
    }

    override suspend fun getParticipants(listServerId: String): AuthApiResult<List<ListParticipantDto>> {
        return withValidToken { authApiClient.getListParticipants(it, listServerId) }
    }

    override suspend fun removeParticipant(listServerId: String, targetUserId: String): AuthApiResult<Boolean> {
        return withValidToken { authApiClient.removeListParticipant(it, listServerId, targetUserId) }
    }

    override suspend fun updateParticipantRole(listServerId: String, targetUserId: String, role: String): AuthApiResult<ListParticipantDto> {
        return withValidToken { authApiClient.updateListParticipantRole(it, listServerId, targetUserId, role) }
    }

    override suspend fun shareListWithFamily(
        listServerId: String,
        familyId: String,
        role: String,
        accessMode: String,
        memberAccess: List<FamilyMemberAccessConfig>
    ): AuthApiResult<ListFamilyDto> {
        // Passes role before accessMode, while updateFamilyAccess passes them in the opposite
        // order. Each call must keep the order of its own client method.
        return withValidToken { authApiClient.shareListWithFamily(it, listServerId, familyId, role, accessMode, memberAccess) }
    }

    override suspend fun updateFamilyRole(listServerId: String, familyId: String, role: String): AuthApiResult<ListFamilyDto> {
        return withValidToken { authApiClient.updateListFamilyRole(it, listServerId, familyId, role) }
    }

    override suspend fun updateFamilyAccess(
        listServerId: String,
        familyId: String,
        accessMode: String,
        role: String,
        memberAccess: List<FamilyMemberAccessConfig>
    ): AuthApiResult<ListFamilyDto> {
        // accessMode comes before role here, matching updateListFamilyAccess rather than
        // shareListWithFamily.
        return withValidToken { authApiClient.updateListFamilyAccess(it, listServerId, familyId, accessMode, role, memberAccess) }
    }

    override suspend fun removeFamilyAccess(listServerId: String, familyId: String): AuthApiResult<Boolean> {
        // The Boolean from the API is returned as-is. No cached state depends on it.
        return withValidToken { authApiClient.removeListFamilyAccess(it, listServerId, familyId) }
    }

    override suspend fun getListFamily(listServerId: String): AuthApiResult<ListFamilyDto> {
        return withValidToken { authApiClient.getListFamily(it, listServerId) }
    }

    override suspend fun getListAccess(listServerId: String): AuthApiResult<ListAccessResponse> {
        return withValidToken { authApiClient.getListAccess(it, listServerId) }
    }
}
