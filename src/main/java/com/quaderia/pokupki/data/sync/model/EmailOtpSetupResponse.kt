/*
 * Serializable payload with a success flag defaulting to true, a required masked email and an
 * optional challenge token defaulting to null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailOtpSetupResponse(
    val success: Boolean = true,
    val maskedEmail: String,
    val challengeToken: String? = null
)
