/*
 * Serializable request body: required current password plus an optional code defaulting to null.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class RegenerateBackupCodesRequest(
    val currentPassword: String,
    val code: String? = null,
)
