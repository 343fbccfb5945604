/*
 * Serializable record of one list-share invitation from sender to receiver; when listTitle is
 * absent from the input, it decodes as null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ListShareInvitationDto(
    val id: String,
    val listId: String,
    val listTitle: String? = null,
    val sender: PublicUserDto,
    val receiver: PublicUserDto,
    val role: String,
    val status: String,
    val createdAt: String,
)
