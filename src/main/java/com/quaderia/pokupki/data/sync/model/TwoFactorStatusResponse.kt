package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * method is TOTP or EMAIL while enabled, null otherwise.
 */
@Serializable
data class TwoFactorStatusResponse(
    val enabled: Boolean,
    val backupCodesRemaining: Int = 0,
    val method: String? = null
)
