/*
 * Serializable payload with one friendUserId; it has no default, so decoding fails without it.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteFamilyMemberRequest(
    val friendUserId: String,
)
