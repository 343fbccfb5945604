/*
 * Describes the four bottom-navigation tabs, each with a route, a visible label, a position, a
 * filled icon for the selected state and an outlined icon otherwise. Each route is read from the
 * matching Screen object, so a tab's route always equals the route that object carries.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Top-level (bottom-nav) destinations.
 */
enum class TopLevelDestination(
    val route: String,
    val label: String,
    val index: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    PURCHASES(
        Screen.Purchases.route, "Покупки", 0,
        Icons.Filled.ShoppingBag, Icons.Outlined.ShoppingBag,
    ),
    CARDS(
        Screen.Cards.route, "Карты", 1,
        Icons.Filled.CreditCard, Icons.Outlined.CreditCard,
    ),
    FREQUENT(
        Screen.Frequent.route, "Частые", 2,
        Icons.Filled.Refresh, Icons.Outlined.Refresh,
    ),
    /**
     * Index runs from 0 to 3 in declaration order, so it equals the ordinal; reordering the
     * entries means renumbering index too.
     */
    SETTINGS(
        Screen.Settings.route, "Настройки", 3,
        Icons.Filled.Settings, Icons.Outlined.Settings,
    ),
}
