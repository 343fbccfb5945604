/*
 * Serializable request carrying one string, newOwnerUserId, as its only field.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class TransferFamilyOwnershipRequest(
    val newOwnerUserId: String,
)
