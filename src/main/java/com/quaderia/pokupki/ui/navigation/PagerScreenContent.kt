/*
 * Shows the app's main tabs as a swipeable horizontal pager and links each page's screen to the
 * app's navigation. The four view models are obtained once at the top and passed into their pages.
 * Each page builds lambdas that navigate with the shared NavHostController to a Screen route, and
 * passes them to its screen along with the shared snackbar callback. The caller's PagerState
 * decides the current page and the page count.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.cards.CardsScreen
import com.quaderia.pokupki.ui.cards.CardsViewModel
import com.quaderia.pokupki.ui.frequent.FrequentScreen
import com.quaderia.pokupki.ui.frequent.FrequentViewModel
import com.quaderia.pokupki.ui.purchases.PurchasesScreen
import com.quaderia.pokupki.ui.purchases.PurchasesViewModel
import com.quaderia.pokupki.ui.settings.SettingsScreen
import com.quaderia.pokupki.ui.settings.SettingsViewModel

/**
 * Main tab content: a horizontal pager with the purchases, cards,
 * frequent and settings pages.
 */
@Composable
internal fun PagerScreenContent(
    pagerState: PagerState,
    navController: NavHostController,
    showSnackbar: (String, String?, (() -> Unit)?) -> Unit
) {
    // The view models are fetched outside the pager content, so swiping between pages does not ask
    // for new ones. viewModel() returns the same instance from the enclosing ViewModelStoreOwner
    // across recompositions, so page state survives swipes.
    val purchasesVm = viewModel<PurchasesViewModel>(factory = PurchasesViewModel.provideFactory())
    val cardsVm = viewModel<CardsViewModel>(factory = CardsViewModel.provideFactory())
    val freqVm = viewModel<FrequentViewModel>(factory = FrequentViewModel.provideFactory())
    val settingsVm = viewModel<SettingsViewModel>(factory = SettingsViewModel.provideFactory())

    // The page index picks the screen. Because the when has no else branch, any index outside 0 to
    // 3 composes an empty page.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize()
    ) { pageIndex: Int ->
        when (pageIndex) {
            0 -> {
                // Unlike onEdit, this lambda passes 0L as the first createRoute argument and the
                // given id as the second, so both lambdas open the same destination with different
                // arguments.
                val onAddEdit = { id: Long ->
                    navController.navigate(
                        route = Screen.AddEdit.createRoute(0L, id)
                    )
                }
                val onEdit = { id: Long ->
                    navController.navigate(route = Screen.AddEdit.createRoute(id))
                }
                val onNotifications = {
                    navController.navigate(route = Screen.Notifications.route)
                }

                // The arguments are positional, so their order must match PurchasesScreen's
                // parameter order.
                PurchasesScreen(
                    onAddEdit,
                    onEdit,
                    onNotifications,
                    purchasesVm,
                    showSnackbar
                )
            }
            1 -> {
                val onCardDetail = { id: Long ->
                    navController.navigate(
                        route = Screen.CardDetail.createRoute(id)
                    )
                }
                // This calls createRoute with no arguments, unlike onCardDetail, which passes the
                // card id.
                val onAddCard = {
                    navController.navigate(route = Screen.CardAddEdit.createRoute())
                }

                CardsScreen(
                    onCardDetail,
                    onAddCard,
                    cardsVm,
                    showSnackbar
                )
            }
            2 -> {
                FrequentScreen(
                    freqVm,
                    showSnackbar
                )
            }
            3 -> {
                val onLogin = {
                    navController.navigate(route = Screen.Login.route)
                }
                val onProfile = {
                    navController.navigate(route = Screen.Profile.route)
                }
                // The email string is built into the VerifyEmail route rather than shared through
                // a view model.
                val onVerifyEmail = { email: String ->
                    navController.navigate(route = Screen.VerifyEmail.createRoute(email))
                }
                // This navigates to the same Notifications route as page 0's lambda of the same
                // name.
                val onNotifications = {
                    navController.navigate(route = Screen.Notifications.route)
                }
                val onSecurity = {
                    navController.navigate(route = Screen.Security.route)
                }

                // The arguments are positional, and several are lambdas of the same type, so
                // reordering them would compile but wire the wrong navigation.
                SettingsScreen(
                    settingsVm,
                    showSnackbar,
                    onLogin,
                    onProfile,
                    onVerifyEmail,
                    onNotifications,
                    onSecurity
                )
            }
        }
    }
}
