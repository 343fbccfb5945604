/*
 * Declares the friends contract: a stream of events as plain strings plus suspend calls, each
 * returning AuthApiResult. These calls list friends and requests, and send, accept, decline,
 * cancel and remove.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.FriendRequestDto
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.SocialRelationshipsDto

import kotlinx.coroutines.flow.Flow

interface FriendRepository {
    fun getFriendEvents(): Flow<String>
    suspend fun getFriends(): AuthApiResult<List<FriendshipDto>>
    suspend fun getIncomingRequests(): AuthApiResult<List<FriendRequestDto>>
    suspend fun getOutgoingRequests(): AuthApiResult<List<FriendRequestDto>>
    suspend fun getRelationships(): AuthApiResult<SocialRelationshipsDto>
    suspend fun sendFriendRequest(receiverId: String): AuthApiResult<FriendRequestDto>
    /**
     * Accepting yields a FriendshipDto, while declining and cancelling yield the FriendRequestDto.
     */
    suspend fun acceptFriendRequest(requestId: String): AuthApiResult<FriendshipDto>
    suspend fun declineFriendRequest(requestId: String): AuthApiResult<FriendRequestDto>
    suspend fun cancelFriendRequest(requestId: String): AuthApiResult<FriendRequestDto>
    suspend fun removeFriend(friendId: String): AuthApiResult<Boolean>
}
