/*
 * Serializable pair of required access and refresh token strings; decoding fails if either is
 * missing.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
)
