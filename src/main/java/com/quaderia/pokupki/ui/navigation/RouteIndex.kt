/*
 * Maps a navigation route to a bottom tab index. It uses the tab constants of
 * NotificationDestinationResolver, so tab selection and notification targets share one numbering.
 */
package com.quaderia.pokupki.ui.navigation

import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver.TAB_CARDS
import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver.TAB_FREQUENT
import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver.TAB_PURCHASES
import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver.TAB_SETTINGS

/**
 * Helper to resolve the tab index from a route string.
 */
fun getRouteIndex(route: String?): Int = when {
    // The prefix match tolerates route arguments. Null or unknown routes give 0.
    route?.startsWith("purchases") == true -> TAB_PURCHASES
    // Any route that begins with "cards", such as "cards/42", gives TAB_CARDS.
    route?.startsWith("cards") == true -> TAB_CARDS
    route?.startsWith("frequent") == true -> TAB_FREQUENT
    route?.startsWith("settings") == true -> TAB_SETTINGS
    else -> TAB_PURCHASES
}
