/*
 * Builds the login screen for one back-stack entry. Register and forgot-password are pushed on top
 * of login. Both back and a successful login pop to the previous entry. Success also shows a
 * confirmation snackbar.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.LoginScreen

class LoginDestination(
    private val navController: NavHostController,
    private val showSnackbar: (message: String, actionLabel: String?, action: (() -> Unit)?) -> Unit
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The view model is scoped to this entry. Register and verify-email create their own
        // AuthViewModel instances, so no state is shared with them.
        val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        LoginScreen(
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToRegister = { navController.navigate(Screen.Register.route) },
            onNavigateToForgotPassword = { navController.navigate(Screen.ForgotPassword.route) },
            onLoginSuccess = {
                showSnackbar("Вход выполнен успешно", null, null)
                navController.popBackStack()
            }
        )
    }
}
