/*
 * Builds the email-verification screen for one back-stack entry. It reads the email address from
 * the route arguments and passes it to the screen. On success it shows a confirmation snackbar and
 * pops back. When the route comes from registration, that pop returns to the main screen.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.VerifyEmailScreen

class VerifyEmailDestination(
    private val navController: NavHostController,
    private val showSnackbar: (message: String, actionLabel: String?, action: (() -> Unit)?) -> Unit
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // getString yields null both for a missing bundle and for a missing key. Either case
        // becomes an empty string here.
        val email = backStackEntry.arguments?.getString("email") ?: ""
        val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        VerifyEmailScreen(
            email = email,
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() },
            onVerifySuccess = {
                showSnackbar("Email успешно подтвержден!", null, null)
                navController.popBackStack()
            }
        )
    }
}
