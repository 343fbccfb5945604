/*
 * Serializable pairing of an email with a token.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Input that lacks an email still decodes, but a missing token fails.
 */
@Serializable
data class VerifyEmailRequest(
    val email: String = "",
    val token: String,
)
