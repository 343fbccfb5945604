/*
 * Serializable profile request body whose four fields all default to null, so callers may leave
 * any unset.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val displayName: String? = null,
    val username: String? = null,
    val uniqueTag: String? = null,
    val avatarUrl: String? = null
)
