/*
 * Adapts the profile-edit route to ProfileEditScreen. The navigation host calls this object like a
 * function with its animation scope and back stack entry. It gets an AuthViewModel through the
 * shared factory and turns a finished save into a confirmation snackbar followed by a pop of the
 * back stack.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.profile.ProfileEditScreen

/**
 * Screen for editing the profile. After a save it shows a snackbar with no action, then pops back
 * to the previous screen.
 */
internal class ProfileEditDestination(
    private val showSnackbar: (message: String, actionText: String?, action: (() -> Unit)?) -> Unit,
    private val navController: NavHostController
) {
    /**
     * Has the signature of a composable route body, so an instance can be handed to the navigation
     * graph as the content of this destination.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // viewModel() keeps this instance for the current back stack entry across recompositions.
        val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.provideFactory())
        // The snackbar is requested first, while this entry is still on the back stack. The pop
        // then returns to whatever screen opened the editor.
        val onProfileSaved: () -> Unit = {
            showSnackbar("Профиль обновлен", null, null)
            navController.popBackStack()
        }
        ProfileEditScreen(
            viewModel = authViewModel,
            onProfileSaved = onProfileSaved
        )
    }
}
