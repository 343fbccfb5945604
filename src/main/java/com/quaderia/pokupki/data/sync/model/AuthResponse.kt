/*
 * Holds an authentication reply decoded with kotlinx.serialization.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Missing tokens decode as empty strings and missing second-factor fields as null, but user has no
 * default, so decoding fails without it.
 */
@Serializable
data class AuthResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val user: UserDto,
    val twoFactorRequired: Boolean = false,
    val challengeToken: String? = null,
    val secondFactorMethod: String? = null,
    val maskedEmail: String? = null,
)
