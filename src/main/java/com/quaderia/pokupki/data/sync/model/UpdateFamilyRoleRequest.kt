/*
 * Serializable request body that holds one role as a plain string.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFamilyRoleRequest(
    val role: String
)
