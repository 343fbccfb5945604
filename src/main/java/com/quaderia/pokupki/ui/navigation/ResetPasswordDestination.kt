/*
 * Hosts the reset-password step. It reads the email passed in the route and gives it, together
 * with an AuthViewModel, to ResetPasswordScreen. On completion it shows a success snackbar and
 * sends the user to login with the intermediate screens cleared.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.ResetPasswordScreen

class ResetPasswordDestination(
    private val navController: NavHostController,
    private val showSnackbar: (String, String?, (() -> Unit)?) -> Unit
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle or a missing email key yields an empty string rather than
        // null.
        val email: String = backStackEntry.arguments?.getString("email").orEmpty()
        val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        val onDone: () -> Unit = remember(showSnackbar, navController) {
            {
                showSnackbar("Пароль успешно изменен. Войдите с новым паролем", null, null)
                navController.navigate(Screen.Login.route) {
                    // Pops everything above Main, keeping Main itself, before pushing Login, so
                    // Back from login lands on Main instead of the forgot or reset screens.
                    popUpTo(Screen.Main.route)
                }
                Unit
            }
        }
        ResetPasswordScreen(email = email, viewModel = viewModel, onBack = onBack, onDone = onDone)
    }
}
