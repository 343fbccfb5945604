/*
 * Builds the add/edit card screen for one back-stack entry. It reads the card id from the entry's
 * arguments and gets a view model for that id. It closes the screen by popping the back stack. It
 * turns the screen's one-argument message callback into the shared three-argument snackbar call.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quaderia.pokupki.ui.cards.addedit.CardAddEditScreen
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditViewModel

class CardAddEditDestination(
    private val navController: NavHostController,
    private val showSnackbar: (message: String, actionLabel: String?, action: (() -> Unit)?) -> Unit
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The id is 0L when the entry has no argument bundle. Bundle.getLong also returns 0L when
        // the key is absent. In both cases the factory receives 0L.
        val cardId = backStackEntry.arguments?.getLong("cardId") ?: 0L
        // viewModel() is scoped to this back-stack entry, so the factory runs only on first
        // creation. Later recompositions get the same instance, even if cardId were to change.
        val viewModel: CardAddEditViewModel = viewModel(
            factory = CardAddEditViewModel.provideFactory(cardId)
        )
        // Snackbars from this screen never carry an action label or action.
        CardAddEditScreen(
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() },
            onShowSnackbar = { msg -> showSnackbar(msg, null, null) }
        )
    }
}
