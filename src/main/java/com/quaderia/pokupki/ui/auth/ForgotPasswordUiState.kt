package com.quaderia.pokupki.ui.auth

/** Forgot-password state; isSent turns true once the server accepted the reset request. */
data class ForgotPasswordUiState(
    val emailInput: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSent: Boolean = false
)
