/*
 * Shows the add/edit screen for the current back-stack entry. It builds the view model from the
 * item and list ids in the entry's arguments, and passes the screen callbacks that pop back and
 * show a plain snackbar message.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.addedit.AddEditScreen
import com.quaderia.pokupki.ui.addedit.AddEditViewModel

internal class AddEditRoute(
    private val navController: NavHostController,
    private val showSnackbar: (String, String?, (() -> Unit)?) -> Unit
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Without an arguments bundle both ids fall back to 0L, and the factory receives that
        // value unchanged.
        val itemId = backStackEntry.arguments?.getLong("itemId") ?: 0L
        val listId = backStackEntry.arguments?.getLong("listId") ?: 0L
        val vm: AddEditViewModel = viewModel(
            factory = AddEditViewModel.provideFactory(itemId, listId)
        )
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // The snackbar gets no action label and no action callback, only the message text.
        val onMessage = remember(showSnackbar) {
            { message: String ->
                showSnackbar(message, null, null)
            }
        }
        AddEditScreen(vm, onBack, onMessage)
    }
}
