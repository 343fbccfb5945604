package com.quaderia.pokupki.ui.auth

/**
 * Login screen state. twoFactorRequired switches the screen to the second step, which sends
 * totpCodeInput with challengeToken; maskedEmail and resendCooldownSeconds matter only when
 * secondFactorMethod is "EMAIL".
 */
data class LoginUiState(
    val loginInput: String = "",
    val passwordInput: String = "",
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val loginSuccess: Boolean = false,

    // Second factor
    val twoFactorRequired: Boolean = false,
    val challengeToken: String? = null,
    val secondFactorMethod: String? = null,
    val maskedEmail: String? = null,
    val resendCooldownSeconds: Int = 0,
    val totpCodeInput: String = ""
)
