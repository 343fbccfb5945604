/*
 * Serializable friendship record; every field has a default, so absent keys still decode.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class FriendshipDto(
    val id: String = "",
    val friend: PublicUserDto = PublicUserDto(),
    val createdAt: String = "",
)
