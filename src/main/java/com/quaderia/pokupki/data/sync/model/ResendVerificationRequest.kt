/*
 * Serializable request body with a single required email string.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ResendVerificationRequest(
    val email: String
)
