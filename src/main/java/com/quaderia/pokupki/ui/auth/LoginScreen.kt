package com.quaderia.pokupki.ui.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Log in with e-mail or username and password; when the account has a second factor, the same
 * screen then asks for the code from the authenticator app, the mail or a backup code.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    val state by viewModel.loginState.collectAsState()

    LaunchedEffect(state.loginSuccess) {
        if (state.loginSuccess) onLoginSuccess()
    }

    AuthScaffold(title = "Вход", onBack = onNavigateBack) {
        if (!state.twoFactorRequired) {
            AuthTextField(state.loginInput, viewModel::onLoginInputChanged, "Email или имя пользователя", KeyboardType.Email)
            AuthPasswordField(
                state.passwordInput, viewModel::onLoginPasswordChanged, "Пароль",
                state.isPasswordVisible, viewModel::toggleLoginPasswordVisibility
            )
            AuthErrorText(state.errorMessage)
            AuthSubmitButton("Войти", state.isLoading, viewModel::login)
            TextButton(onClick = onNavigateToForgotPassword) { Text("Забыли пароль?") }
            TextButton(onClick = onNavigateToRegister) { Text("Нет аккаунта? Зарегистрироваться") }
        } else {
            val isEmailMethod = state.secondFactorMethod == "EMAIL"
            Text(
                if (isEmailMethod) "Введите код из письма, отправленного на ${state.maskedEmail}, или резервный код"
                else "Введите код из приложения-аутентификатора или резервный код"
            )
            AuthTextField(state.totpCodeInput, viewModel::onTotpCodeChanged, "Код подтверждения", KeyboardType.Number)
            AuthErrorText(state.errorMessage)
            AuthSubmitButton("Подтвердить", state.isLoading, viewModel::submit2Fa)
            if (isEmailMethod) {
                ResendCodeButton(state.resendCooldownSeconds, state.isLoading, viewModel::resendEmailOtp)
            }
            TextButton(onClick = viewModel::cancel2Fa) { Text("Вернуться к вводу пароля") }
        }
    }
}
