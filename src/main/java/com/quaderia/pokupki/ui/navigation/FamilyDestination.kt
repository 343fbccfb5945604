/*
 * Shows the family screen for its navigation route. It gets a FamilyViewModel through that view
 * model's factory and passes FamilyScreen plain callbacks for going back and adding a friend, so
 * only this class uses the NavHostController.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.family.FamilyScreen
import com.quaderia.pokupki.ui.family.FamilyViewModel

internal class FamilyDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // viewModel() keys the instance to the current ViewModelStoreOwner, so recomposition
        // reuses one view model instead of building a new one each time.
        val familyViewModel: FamilyViewModel = viewModel(
            factory = FamilyViewModel.getFactory()
        )
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        // Navigating pushes the Friends route on top of this entry, so popping there returns here.
        val onAddFriend: () -> Unit =
            { navController.navigate(Screen.Friends.route) }
        FamilyScreen(
            viewModel = familyViewModel,
            onBack = onBack,
            onAddFriend = onAddFriend
        )
    }
}
