/*
 * Wires the forgot-password screen into navigation. It gets an AuthViewModel, builds back and
 * email-sent callbacks over the NavHostController, and passes all three to ForgotPasswordScreen,
 * which moves on to the reset-password route carrying the entered email.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.ForgotPasswordScreen

class ForgotPasswordDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The ViewModel is scoped to the current ViewModelStoreOwner, normally this back stack
        // entry, so the same instance survives recomposition.
        val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        // Remembered per navController, so recompositions hand the screen the same callback
        // instance.
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        val onEmailSent: (String) -> Unit = remember(navController) {
            { email: String ->
                navController.navigate(Screen.ResetPassword.createRoute(email))
            }
        }
        ForgotPasswordScreen(viewModel = viewModel, onBack = onBack, onEmailSent = onEmailSent)
    }
}
