/*
 * Describes one mutation of one entity as a class that kotlinx.serialization can encode and
 * decode.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, a missing baseVersion becomes 1 and a missing payload becomes an empty JSON
 * object.
 */
@Serializable
data class SyncMutationDto(
    val clientMutationId: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val baseVersion: Long = 1,
    val payload: JsonObject = JsonObject(emptyMap())
)
