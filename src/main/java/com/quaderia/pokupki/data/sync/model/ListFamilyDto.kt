/*
 * Serializable family record for a list; if accessMode or memberAccess is missing when decoding,
 * they default to "ALL_FAMILY" and an empty list.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ListFamilyDto(
    val familyId: String,
    val name: String,
    val role: String,
    val memberCount: Int,
    val accessMode: String = "ALL_FAMILY",
    val memberAccess: List<FamilyMemberAccessDto> = emptyList()
)
