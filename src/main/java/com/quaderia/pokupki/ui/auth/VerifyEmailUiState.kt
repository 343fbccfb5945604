package com.quaderia.pokupki.ui.auth

/**
 * E-mail verification state. email is set by initVerifyEmail; cooldownSeconds above zero blocks a
 * resend.
 */
data class VerifyEmailUiState(
    val email: String = "",
    val codeInput: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val verified: Boolean = false,
    val cooldownSeconds: Int = 0
)
