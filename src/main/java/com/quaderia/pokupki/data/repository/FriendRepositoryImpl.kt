/*
 * Serves friend features by handing each friends, request and relationship call to the auth API
 * client, along with an access token supplied by a refresh coordinator. Every request method
 * passes its client call as a lambda to withValidToken, which gives the lambda the token and
 * returns the client's AuthApiResult with the same result type. Friend events are the one
 * exception: they are read straight from the websocket client's flow, with no token step.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.SyncWebSocketClient
import com.quaderia.pokupki.data.sync.model.FriendRequestDto
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.SocialRelationshipsDto

import kotlinx.coroutines.flow.Flow

/**
 * Реализация FriendRepository.
 *
 * Все запросы обёрнуты в withValidToken через RefreshTokenCoordinator.
 */
class FriendRepositoryImpl(
    private val authApiClient: AuthApiClient,
    private val tokenStorage: AuthTokenStorage,
    private val syncWebSocketClient: SyncWebSocketClient,
    private val coordinator: RefreshTokenCoordinator? = null
) : FriendRepository {

    /**
     * Built on first use rather than at construction. An injected coordinator wins; otherwise one
     * is created from the token storage and API client. Kotlin's default lazy is synchronized, so
     * concurrent first calls still share one instance.
     */
    private val activeCoordinator: RefreshTokenCoordinator by lazy {
        coordinator ?: RefreshTokenCoordinator(tokenStorage, authApiClient)
    }

    /**
     * Not wrapped in withValidToken: the websocket client's friendEvents flow is returned as is.
     */
    override fun getFriendEvents(): Flow<String> = syncWebSocketClient.friendEvents

    /**
     * Every request method goes through this one helper, so a change to token handling here
     * affects all of them at once. T is whatever the client call yields.
     */
    private suspend fun <T> withValidToken(
        action: suspend (accessToken: String) -> AuthApiResult<T>
    ): AuthApiResult<T> = activeCoordinator.withValidToken(action)

    override suspend fun getFriends(): AuthApiResult<List<FriendshipDto>> {
        return withValidToken { token -> authApiClient.getFriends(token) }
    }

    override suspend fun getIncomingRequests(): AuthApiResult<List<FriendRequestDto>> {
        return withValidToken { token -> authApiClient.getIncomingFriendRequests(token) }
    }

    override suspend fun getOutgoingRequests(): AuthApiResult<List<FriendRequestDto>> {
        return withValidToken { token -> authApiClient.getOutgoingFriendRequests(token) }
    }

    override suspend fun sendFriendRequest(receiverId: String): AuthApiResult<FriendRequestDto> {
        return withValidToken { token -> authApiClient.sendFriendRequest(token, receiverId) }
    }

    override suspend fun acceptFriendRequest(requestId: String): AuthApiResult<FriendshipDto> {
        return withValidToken { token -> authApiClient.acceptFriendRequest(token, requestId) }
    }

    override suspend fun declineFriendRequest(requestId: String): AuthApiResult<FriendRequestDto> {
        return withValidToken { token -> authApiClient.declineFriendRequest(token, requestId) }
    }

    override suspend fun cancelFriendRequest(requestId: String): AuthApiResult<FriendRequestDto> {
        return withValidToken { token -> authApiClient.cancelFriendRequest(token, requestId) }
    }

    override suspend fun removeFriend(friendId: String): AuthApiResult<Boolean> {
        return withValidToken { token -> authApiClient.removeFriend(token, friendId) }
    }

    override suspend fun getRelationships(): AuthApiResult<SocialRelationshipsDto> {
        return withValidToken { token -> authApiClient.getRelationships(token) }
    }
}
