/*
 * Serializable request naming a family, with role and access mode defaulting to EDITOR and
 * ALL_FAMILY and an empty member-access list.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareFamilyListRequest(
    val familyId: String,
    val role: String = "EDITOR",
    val accessMode: String = "ALL_FAMILY",
    val memberAccess: List<FamilyMemberAccessConfig> = emptyList()
)
