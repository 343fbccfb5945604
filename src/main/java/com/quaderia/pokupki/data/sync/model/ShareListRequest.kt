/*
 * Serializable share request where both recipient ids default to null and role defaults to EDITOR.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareListRequest(
    val receiverId: String? = null,
    val friendUserId: String? = null,
    val role: String = "EDITOR"
)
