/*
 * Connects the profile screen to navigation by turning each of its actions into a remembered
 * callback. Most callbacks push a fixed route, email verification builds its route from the
 * address, and back and logout pop the profile entry. Logout also announces itself through the
 * snackbar function the caller supplies, so ProfileScreen needs no knowledge of routes or of where
 * snackbars are hosted.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.profile.ProfileScreen

class ProfileDestination(
    private val navController: NavHostController,
    private val showSnackbar: (String, String?, (() -> Unit)?) -> Unit
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val viewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        // Each remember is keyed on navController, plus showSnackbar for logout, so a callback is
        // rebuilt only when something it captures changes.
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
                // popBackStack returns a Boolean, and this line makes the lambda end in Unit
                // explicitly.
                Unit
            }
        }
        val onEditProfile: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ProfileEdit.route) }
        }
        val onVerifyEmail: (String) -> Unit = remember(navController) {
            { email ->
                navController.navigate(Screen.VerifyEmail.createRoute(email))
                Unit
            }
        }
        val onPeopleSearch: () -> Unit = remember(navController) {
            { navController.navigate(Screen.PeopleSearch.route) }
        }
        val onFriends: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Friends.route) }
        }
        val onFamily: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Family.route) }
        }
        val onSecurity: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Security.route) }
        }
        val onLogout: () -> Unit = remember(showSnackbar, navController) {
            {
                // Shows a signed-out notice, then pops the profile entry, which returns to
                // whatever screen opened it.
                showSnackbar("Вы вышли из аккаунта", null, null)
                navController.popBackStack()
                Unit
            }
        }
        ProfileScreen(
            viewModel = viewModel,
            onBack = onBack,
            onEditProfile = onEditProfile,
            onVerifyEmail = onVerifyEmail,
            onPeopleSearch = onPeopleSearch,
            onFriends = onFriends,
            onFamily = onFamily,
            onSecurity = onSecurity,
            onLogout = onLogout
        )
    }
}
