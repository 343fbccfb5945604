/*
 * Serializable request body with an access mode, a role that defaults to EDITOR, and optional
 * per-member access settings.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFamilyAccessRequest(
    val accessMode: String,
    val role: String = "EDITOR",
    val memberAccess: List<FamilyMemberAccessConfig> = emptyList()
)
