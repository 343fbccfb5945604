/*
 * Serializable request body carrying a challenge token and code, plus optional device fields.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Only platform has a non-null default, ANDROID, and callers can still set it to null explicitly.
 */
@Serializable
data class TwoFactorLoginRequest(
    val challengeToken: String,
    val code: String,
    val deviceInfo: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val platform: String? = "ANDROID",
)
