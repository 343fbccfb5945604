/*
 * Serializable request body holding an OTP code and an optional challengeToken, which defaults to
 * null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmEmailOtpRequest(
    val code: String,
    val challengeToken: String? = null,
)
