/*
 * Serializable request body with a single field, the receiverId string.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFriendRequest(val receiverId: String)
