/*
 * Shows the card detail screen for one navigation entry. It reads the cardId argument, gets that
 * entry's CardDetailViewModel for it, and wires the screen's back, edit and fullscreen-code
 * actions to navController. showSnackbar is handed to the screen unchanged.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.cards.detail.CardDetailScreen
import com.quaderia.pokupki.ui.cards.detail.CardDetailViewModel

/**
 * Implements the composable content function type so an instance can be passed as a route's
 * content. The scope parameter is unused.
 */
internal class CardDetailDestination(
    private val navController: NavHostController,
    private val showSnackbar: (String, String, (() -> Unit)?) -> Unit
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A null arguments bundle falls back to 0L, the same value getLong returns for a missing
        // key.
        val cardId = backStackEntry.arguments?.getLong("cardId") ?: 0L
        // The factory is only used when this entry has no CardDetailViewModel yet, so cardId stays
        // fixed for the entry's lifetime.
        val viewModel: CardDetailViewModel = viewModel(factory = CardDetailViewModel.provideFactory(cardId))
        // Back pops this entry. Edit and fullscreen code push new routes built by Screen's
        // createRoute from the id the screen passes, so returning from them lands back here.
        CardDetailScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onEditCard = { id -> navController.navigate(Screen.CardAddEdit.createRoute(id)) },
            onFullscreenCode = { id -> navController.navigate(Screen.CardFullscreenCode.createRoute(id)) },
            showSnackbar = showSnackbar
        )
    }
}
