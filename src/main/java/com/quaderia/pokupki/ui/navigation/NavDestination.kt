package com.quaderia.pokupki.ui.navigation

/**
 * Helper to resolve the tab index from a route string.
 */
fun getRouteIndex(route: String?): Int = when {
    // The prefix match tolerates route arguments. Null or unknown routes give 0.
    route?.startsWith("purchases") == true -> 0
    route?.startsWith("cards") == true -> 1
    route?.startsWith("frequent") == true -> 2
    route?.startsWith("settings") == true -> 3
    else -> 0
}
