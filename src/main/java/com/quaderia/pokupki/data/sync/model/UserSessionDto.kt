/*
 * Holds the details of one user session as a record that kotlinx.serialization can encode and
 * decode.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Of all the fields, only ipAddress may be left out of the input; it then decodes as null.
 */
@Serializable
data class UserSessionDto(
    val id: String,
    val deviceName: String,
    val platform: String,
    val isCurrent: Boolean,
    val ipAddress: String? = null,
    val createdAt: String,
    val lastSeenAt: String,
)
