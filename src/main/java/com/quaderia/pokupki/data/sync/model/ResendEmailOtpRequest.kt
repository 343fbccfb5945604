/*
 * Serializable body with a single required challengeToken string field.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ResendEmailOtpRequest(
    val challengeToken: String,
)
