package com.quaderia.pokupki.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Set a new password with the code mailed to [email].
 */
@Composable
fun ResetPasswordScreen(
    email: String,
    viewModel: AuthViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    val state by viewModel.resetPasswordState.collectAsState()

    // The forgot-password screen wrote the address into its own view model; this one gets it from
    // the route.
    LaunchedEffect(email) { viewModel.initResetPassword(email) }
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onDone()
    }

    AuthScaffold(title = "Новый пароль", onBack = onBack) {
        Text("Введите код из письма, отправленного на $email, и новый пароль")
        AuthTextField(state.codeInput, viewModel::onResetCodeChanged, "Код из письма", KeyboardType.Number)
        AuthPasswordField(
            state.newPasswordInput, viewModel::onResetPasswordChanged, "Новый пароль",
            state.isPasswordVisible, viewModel::toggleResetPasswordVisibility
        )
        AuthErrorText(state.errorMessage)
        AuthSubmitButton("Сменить пароль", state.isLoading, viewModel::confirmPasswordReset)
    }
}
