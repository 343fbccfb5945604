/*
 * Serializable list participant: a public user, with role and join time kept as plain strings.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ListParticipantDto(
    val user: PublicUserDto,
    val role: String,
    val joinedAt: String
)
