/*
 * Serializable data holding the current password, the new email and an optional two-factor code
 * that defaults to null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangeEmailRequest(
    val currentPassword: String,
    val newEmail: String,
    val twoFactorCode: String? = null,
)
