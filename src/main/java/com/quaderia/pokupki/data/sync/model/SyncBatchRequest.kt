/*
 * Serializable request that pairs pending mutations with the last synced sequence, which defaults
 * to zero.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncBatchRequest(
    val lastSyncedSequence: Long = 0L,
    val mutations: List<SyncMutationDto> = emptyList()
)
