/*
 * Holds one device token record for a user, with platform, device details, active flag and
 * timestamps.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON missing any field; platform becomes
 * ANDROID.
 */
@Serializable
data class DeviceTokenDto(
    val id: String = "",
    val userId: String = "",
    val token: String = "",
    val platform: String = "ANDROID",
    val deviceInfo: String? = null,
    val isActive: Boolean = true,
    val createdAt: String = "",
    val updatedAt: String = ""
)
