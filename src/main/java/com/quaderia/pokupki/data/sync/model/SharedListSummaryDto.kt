/*
 * Serializable shared-list summary; participants defaults to empty when missing, so
 * participantCount can exceed its size.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class SharedListSummaryDto(
    val listId: String,
    val myRole: String,
    val participantCount: Int,
    val participants: List<ListParticipantDto> = emptyList(),
)
