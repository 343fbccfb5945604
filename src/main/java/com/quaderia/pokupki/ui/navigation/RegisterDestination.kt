/*
 * Builds the registration screen for one back-stack entry. Back and the link to login both pop the
 * stack. After a successful registration it pushes the email-verification route for the given
 * address and clears the auth screens beneath it.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.RegisterScreen

class RegisterDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        RegisterScreen(
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToLogin = { navController.popBackStack() },
            onNavigateToVerifyEmail = { email ->
                // Drop the auth screens from the back stack, keeping the main screen below.
                navController.navigate(Screen.VerifyEmail.createRoute(email)) {
                    // popUpTo is not inclusive. Pressing back on VerifyEmail therefore lands on
                    // Main, not on Register or Login.
                    popUpTo(Screen.Main.route)
                }
            }
        )
    }
}
