/*
 * Serializable data holding the current and new passwords, with an optional two-factor code that
 * defaults to null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
    val twoFactorCode: String? = null,
)
