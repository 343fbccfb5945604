/*
 * Shows the people search screen for its route. It creates PeopleSearchViewModel through
 * provideFactory and hands the screen only a back callback, with no forward navigation.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.people.PeopleSearchScreen
import com.quaderia.pokupki.ui.people.PeopleSearchViewModel

internal class PeopleSearchDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Unlike the family and friends destinations, this factory comes from provideFactory
        // rather than getFactory.
        val peopleSearchViewModel: PeopleSearchViewModel =
            viewModel(factory = PeopleSearchViewModel.provideFactory())
        // Popping returns to whatever entry pushed this route, such as the friends screen.
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        PeopleSearchScreen(
            viewModel = peopleSearchViewModel,
            onBack = onBack
        )
    }
}
