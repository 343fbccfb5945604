/*
 * Serializable payload wrapping a single required code string for kotlinx.serialization.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorConfirmRequest(
    val code: String,
)
