/*
 * Serializable body carrying a token, with platform defaulting to "ANDROID" and deviceInfo
 * defaulting to null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceTokenRequest(
    val token: String,
    val platform: String = "ANDROID",
    val deviceInfo: String? = null,
)
