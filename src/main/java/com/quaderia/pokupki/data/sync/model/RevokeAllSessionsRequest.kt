/*
 * Serializable body requiring currentPassword; twoFactorCode is optional and defaults to null when
 * omitted.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class RevokeAllSessionsRequest(
    val currentPassword: String,
    val twoFactorCode: String? = null
)
