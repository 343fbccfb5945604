package com.quaderia.pokupki.ui.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Registration: e-mail, username (checked while typing), optional display name and password. The
 * new account's e-mail goes on to verification.
 */
@Composable
fun RegisterScreen(
    viewModel: AuthViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToVerifyEmail: (String) -> Unit
) {
    val state by viewModel.registerState.collectAsState()

    LaunchedEffect(state.registerSuccess) {
        if (state.registerSuccess) onNavigateToVerifyEmail(state.emailInput.trim())
    }

    AuthScaffold(title = "Регистрация", onBack = onNavigateBack) {
        AuthTextField(state.emailInput, viewModel::onRegisterEmailChanged, "Email", KeyboardType.Email)
        UsernameField(state.usernameInput, viewModel::onRegisterUsernameChanged, state.usernameError, state.usernameAvailable)
        AuthTextField(state.displayNameInput, viewModel::onRegisterDisplayNameChanged, "Имя (необязательно)")
        AuthPasswordField(
            state.passwordInput, viewModel::onRegisterPasswordChanged, "Пароль (от 8 символов)",
            state.isPasswordVisible, viewModel::toggleRegisterPasswordVisibility
        )
        AuthErrorText(state.errorMessage)
        AuthSubmitButton("Зарегистрироваться", state.isLoading, viewModel::register)
        TextButton(onClick = onNavigateToLogin) { Text("Уже есть аккаунт? Войти") }
    }
}
