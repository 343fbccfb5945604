/*
 * Serializable relationship data: friend ids plus outgoing and incoming pending string maps, each
 * defaulting to empty when absent.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class SocialRelationshipsDto(
    val friendUserIds: List<String> = emptyList(),
    val outgoingPendingUserIds: Map<String, String> = emptyMap(),
    val incomingPendingUserIds: Map<String, String> = emptyMap(),
)
