/*
 * Describes a user record that kotlinx.serialization encodes and decodes.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * A missing uniqueTag copies username, a missing avatarUrl becomes null, and a missing
 * emailVerified becomes false.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val username: String,
    val uniqueTag: String = username,
    val displayName: String,
    val avatarUrl: String? = null,
    val emailVerified: Boolean = false
)
