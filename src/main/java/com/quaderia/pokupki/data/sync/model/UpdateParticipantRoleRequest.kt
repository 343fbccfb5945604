/*
 * Serializable request body that carries a single role string.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateParticipantRoleRequest(
    val role: String
)
