/*
 * Serializable public user profile; missing fields get defaults, and uniqueTag falls back to
 * username.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicUserDto(
    val id: String = "",
    val username: String = "",
    val uniqueTag: String = username,
    val displayName: String = "",
    val avatarUrl: String? = null,
)
