/*
 * Serializable family membership record; every field has a default, so decoding succeeds with
 * absent keys, and role falls back to MEMBER.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class FamilyMemberDto(
    val id: String = "",
    val familyId: String = "",
    val user: PublicUserDto = PublicUserDto(),
    val role: String = "MEMBER",
    val joinedAt: String = ""
)
