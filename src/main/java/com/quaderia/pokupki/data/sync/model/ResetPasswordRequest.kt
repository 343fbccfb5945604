/*
 * Serializable body with required token and newPassword; email falls back to empty string when
 * absent.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String = "",
    val token: String,
    val newPassword: String
)
