/*
 * Shows the notification center screen and wires its callbacks to navigation. Back pops the stack,
 * friends and family each open their screen without stacking a duplicate, and opening a list
 * returns to the main screen. The tab index, pager state and coroutine scope come from the caller,
 * so opening a list here changes state shared with the main screen. That state is reset to the
 * first tab and page.
 */
package com.quaderia.pokupki.ui.navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaderia.pokupki.ui.notifications.NotificationCenterScreen
import com.quaderia.pokupki.ui.notifications.NotificationCenterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotificationCenterRoute(
    private val navController: NavHostController,
    private val selectedTabIndex: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val pagerState: PagerState
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val vm: NotificationCenterViewModel = viewModel(
            factory = NotificationCenterViewModel.Companion.factory
        )
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onOpenFriends = remember(navController) {
            {
                // The route check and launchSingleTop together keep a second Friends entry off the
                // stack when Friends is already showing.
                if (navController.currentDestination?.route != Screen.Friends.route) {
                    navController.navigate(Screen.Friends.route) {
                        launchSingleTop = true
                    }
                }
                Unit
            }
         }
        val onOpenFamily = remember(navController) {
            {
                if (navController.currentDestination?.route != Screen.Family.route) {
                    navController.navigate(Screen.Family.route) {
                        launchSingleTop = true
                    }
                }
                Unit
            }
         }
        val onOpenList = remember(navController, selectedTabIndex, coroutineScope, pagerState) {
             { listId: String? ->
                navigateToMain(
                    navController = navController,
                    scope = coroutineScope,
                    selectedTabIndex = selectedTabIndex,
                    pagerState = pagerState,
                    listId = listId
                )
             }
        }
        NotificationCenterScreen(vm, onBack, onOpenFriends, onOpenFamily, onOpenList)
    }

    // Returns to the main screen on its first tab and selects the given list, if any.
    private fun navigateToMain(
        navController: NavHostController,
        scope: CoroutineScope,
        selectedTabIndex: MutableIntState,
        pagerState: PagerState,
        listId: String?
    ) {
        try {
            if (navController.currentDestination?.route != Screen.Main.route) {
                // Popping back to an existing Main entry is tried first. popBackStack returns
                // false when Main is not on the stack, and only then is a fresh Main destination
                // pushed.
                if (!navController.popBackStack(Screen.Main.route, inclusive = false)) {
                    navController.navigate(Screen.Main.route) {
                        launchSingleTop = true
                    }
                }
            }
            selectedTabIndex.intValue = 0
            // The scroll and the refresh each run in their own coroutine, so this function returns
            // without waiting for either.
            scope.launch { scrollPagerToFirstPage(pagerState) }
            scope.launch { refreshNotificationInvitations() }
            // A null, empty or whitespace-only id skips list selection, leaving only the tab and
            // pager reset.
            if (!listId.isNullOrBlank()) {
                selectListByEntityId(listId, scope)
            }
        } catch (e: Exception) {
            Log.e("PokupkiNavHost", "Error navigating to list", e)
        }
    }
}
