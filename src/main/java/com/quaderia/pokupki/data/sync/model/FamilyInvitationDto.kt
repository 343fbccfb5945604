/*
 * Holds one family invitation for serialization, with its sender, receiver, status and optional
 * response time.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decodes payloads with missing keys, and status becomes
 * PENDING.
 */
@Serializable
data class FamilyInvitationDto(
    val id: String = "",
    val familyId: String = "",
    val familyName: String = "",
    val sender: PublicUserDto? = null,
    val receiver: PublicUserDto? = null,
    val status: String = "PENDING",
    val createdAt: String = "",
    val respondedAt: String? = null
)
