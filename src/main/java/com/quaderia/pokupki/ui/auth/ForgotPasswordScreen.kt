package com.quaderia.pokupki.ui.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

/**
 * Ask for a password reset code by e-mail; once it is sent the e-mail goes on to the reset screen.
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
    onEmailSent: (String) -> Unit
) {
    val state by viewModel.forgotPasswordState.collectAsState()

    // isSent stays true in this entry's view model; a code sent before this composition (the user
    // came back from the reset screen) must not send the user on again.
    val wasSent = remember { state.isSent }
    LaunchedEffect(state.isSent) {
        if (state.isSent && !wasSent) onEmailSent(state.emailInput.trim())
    }

    AuthScaffold(title = "Восстановление пароля", onBack = onBack) {
        Text("Введите email аккаунта, и мы отправим код для сброса пароля")
        AuthTextField(state.emailInput, viewModel::onForgotPasswordEmailChanged, "Email", KeyboardType.Email)
        AuthErrorText(state.errorMessage)
        AuthSubmitButton("Отправить код", state.isLoading, viewModel::requestPasswordReset)
        if (state.isSent) {
            TextButton(onClick = { onEmailSent(state.emailInput.trim()) }) { Text("У меня есть код") }
        }
    }
}
