/*
 * Shows the fullscreen code screen for one navigation entry. It reads cardId from the entry's
 * arguments, gets a CardDetailViewModel for it, and lets the screen go back by popping the entry.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.cards.detail.CardDetailViewModel
import com.quaderia.pokupki.ui.cards.detail.CardFullscreenCodeScreen

/**
 * Each back stack entry gets its own CardDetailViewModel, so this one is separate from the detail
 * screen's, though built from the same cardId.
 */
internal class CardFullscreenCodeDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments fall back to 0L.
        val cardId = backStackEntry.arguments?.getLong("cardId") ?: 0L
        // The factory only runs when this entry has no view model yet, so a later change in cardId
        // would not reach it.
        val viewModel: CardDetailViewModel = viewModel(factory = CardDetailViewModel.provideFactory(cardId))
        // Back pops only this entry, returning to whichever screen navigated here.
        CardFullscreenCodeScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
