package com.quaderia.pokupki.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Enter the 6-digit code mailed to [email]; the sixth digit submits it.
 */
@Composable
fun VerifyEmailScreen(
    email: String,
    viewModel: AuthViewModel,
    onNavigateBack: () -> Unit,
    onVerifySuccess: () -> Unit
) {
    val state by viewModel.verifyEmailState.collectAsState()

    // This screen has a view model of its own, so the address the route hands on is set here.
    LaunchedEffect(email) { viewModel.initVerifyEmail(email) }
    LaunchedEffect(state.verified) {
        if (state.verified) onVerifySuccess()
    }

    AuthScaffold(title = "Подтверждение email", onBack = onNavigateBack) {
        Text("Введите 6-значный код из письма, отправленного на $email")
        AuthTextField(state.codeInput, viewModel::onVerifyCodeChanged, "Код из письма", KeyboardType.Number)
        AuthErrorText(state.errorMessage)
        AuthSubmitButton("Подтвердить", state.isLoading, viewModel::verifyEmail)
        ResendCodeButton(state.cooldownSeconds, state.isLoading, viewModel::resendVerificationCode)
    }
}
