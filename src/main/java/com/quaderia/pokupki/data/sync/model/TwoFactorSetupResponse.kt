package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * secret is the base32 TOTP key; qrCodeUrl the otpauth:// URI an authenticator app reads.
 */
@Serializable
data class TwoFactorSetupResponse(
    val secret: String,
    val qrCodeUrl: String
)
