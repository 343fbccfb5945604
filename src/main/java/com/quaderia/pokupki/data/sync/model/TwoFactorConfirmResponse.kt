/*
 * Serializable response body with a single field, a list of backup code strings.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorConfirmResponse(
    val backupCodes: List<String>,
)
