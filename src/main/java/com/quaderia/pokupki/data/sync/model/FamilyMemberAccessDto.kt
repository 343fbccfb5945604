/*
 * Serializable pairing of a public user with a role string.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class FamilyMemberAccessDto(
    val user: PublicUserDto,
    val role: String
)
