/*
 * Serializable record linking a sender and a receiver user, with status and creation time kept as
 * unparsed strings.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestDto(
    val id: String,
    val sender: PublicUserDto,
    val receiver: PublicUserDto,
    val status: String,
    val createdAt: String
)
