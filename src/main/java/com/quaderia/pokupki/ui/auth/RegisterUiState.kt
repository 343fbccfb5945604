package com.quaderia.pokupki.ui.auth

/**
 * Registration screen state. usernameAvailable and usernameError come from the debounced
 * availability check; registerSuccess hands the e-mail on to verification.
 */
data class RegisterUiState(
    val emailInput: String = "",
    val usernameInput: String = "",
    val displayNameInput: String = "",
    val passwordInput: String = "",
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val usernameAvailable: Boolean = false,
    val usernameError: String? = null,
    val registerSuccess: Boolean = false
)
