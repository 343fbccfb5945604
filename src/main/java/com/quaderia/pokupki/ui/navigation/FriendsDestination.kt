/*
 * Shows the friends screen for its route. It builds FriendsViewModel from its factory and gives
 * FriendsScreen two navigation callbacks, back and add-friend, so the screen never holds the
 * NavHostController itself.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.friends.FriendsScreen
import com.quaderia.pokupki.ui.friends.FriendsViewModel

internal class FriendsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Scoped by viewModel() to the current store owner, so the instance survives
        // recomposition.
        val friendsViewModel: FriendsViewModel = viewModel(
            factory = FriendsViewModel.getFactory()
        )
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        // Add friend opens people search on top of this entry, and popping from there comes back
        // here.
        val onAddFriend: () -> Unit =
            { navController.navigate(Screen.PeopleSearch.route) }
        FriendsScreen(
            viewModel = friendsViewModel,
            onBack = onBack,
            onAddFriend = onAddFriend
        )
    }
}
