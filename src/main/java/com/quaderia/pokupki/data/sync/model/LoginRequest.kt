/*
 * Login name and password as a serializable record; deviceInfo is optional and defaults to null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val deviceInfo: String? = null,
)
