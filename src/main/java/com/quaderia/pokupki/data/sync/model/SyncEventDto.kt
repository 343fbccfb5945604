/*
 * Models one serializable sync event, keeping its payload as an untyped JSON object rather than a
 * typed class.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The null defaults let clientMutationId and listId be missing from decoded JSON.
 */
@Serializable
data class SyncEventDto(
    val seq: Long,
    val clientMutationId: String? = null,
    val entityType: String,
    val entityId: String,
    val listId: String? = null,
    val operation: String,
    val version: Long,
    val payload: JsonObject,
    val createdAt: String
)
