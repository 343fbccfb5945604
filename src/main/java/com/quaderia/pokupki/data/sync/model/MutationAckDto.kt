/*
 * Holds one acknowledgement of a client mutation as a kotlinx.serialization data class.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * error may be missing from decoded input, because its null default makes it optional.
 */
@Serializable
data class MutationAckDto(
    val clientMutationId: String,
    val status: String,
    val serverVersion: Long,
    val entityId: String,
    val error: String? = null
)
