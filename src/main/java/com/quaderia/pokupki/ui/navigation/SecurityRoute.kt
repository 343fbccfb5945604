/*
 * Shows the security screen with a view model built from the application's auth repository and a
 * back action that pops the navigation stack.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.ui.security.SecurityScreen
import com.quaderia.pokupki.ui.security.SecurityViewModel

internal class SecurityRoute(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The repository comes from the app singleton. The back-stack entry's arguments are never
        // read.
        val app = PokupkiApp.getInstance()
        val vm: SecurityViewModel = viewModel(
            factory = SecurityViewModel.provideFactory(
                app.authRepository
            )
        )
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        SecurityScreen(vm, onBack)
    }
}
