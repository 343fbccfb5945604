/*
 * Serializable batch reply with acknowledgements, events and the latest sequence; only
 * latestSequence must be present when decoding.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncBatchResponse(
    val latestSequence: Long,
    val hasMore: Boolean = false,
    val acknowledgements: List<MutationAckDto> = emptyList(),
    val events: List<SyncEventDto> = emptyList()
)
