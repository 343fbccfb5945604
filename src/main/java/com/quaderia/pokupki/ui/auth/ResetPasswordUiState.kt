package com.quaderia.pokupki.ui.auth

/** Password reset state; email is set by initResetPassword, the code and password by the user. */
data class ResetPasswordUiState(
    val email: String = "",
    val codeInput: String = "",
    val newPasswordInput: String = "",
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false
)
