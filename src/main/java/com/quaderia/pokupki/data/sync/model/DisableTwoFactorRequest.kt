/*
 * Request body pairing the current password with a code to disable two-factor.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is absent.
 */
@Serializable
data class DisableTwoFactorRequest(
    val currentPassword: String,
    val code: String
)
