/*
 * Holds the caller's role, the owner, an optional family and the participants for one list.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing family becomes null and missing participants become an empty list.
 */
@Serializable
data class ListAccessResponse(
    val listId: String,
    val myRole: String,
    val owner: PublicUserDto,
    val family: ListFamilyDto? = null,
    val participants: List<ListParticipantDto> = emptyList(),
)
