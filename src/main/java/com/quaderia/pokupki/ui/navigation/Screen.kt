/*
 * Keeps each navigation route as a string template on a sealed set of singleton objects, with
 * brace placeholders naming the arguments a destination takes. Destinations with arguments pair
 * the template with a createRoute that builds a concrete route, so placeholder names in the
 * template must stay in step with the string createRoute emits.
 */
package com.quaderia.pokupki.ui.navigation

import android.net.Uri

sealed class Screen(val route: String) {
    // Auth
    data object Login : Screen("auth_login")
    data object Register : Screen("auth_register")
    /**
     * Email is a query argument, so the default empty string still gives a matching route; it is
     * encoded, so a "&", "%" or "#" in it comes back unchanged.
     */
    data object VerifyEmail : Screen("auth_verify_email?email={email}") {
        fun createRoute(email: String = "") = "auth_verify_email?email=${Uri.encode(email)}"
    }
    data object ForgotPassword : Screen("auth_forgot_password")
    data object ResetPassword : Screen("auth_reset_password?email={email}") {
        /**
         * Built the same way as VerifyEmail's route, so an empty email or one with special
         * characters still yields a route of this shape.
         */
        fun createRoute(email: String = "") = "auth_reset_password?email=${Uri.encode(email)}"
    }

    // Main
    data object Main : Screen("main")

    // Bottom nav destinations
    data object Purchases : Screen("purchases")
    data object Cards : Screen("cards")
    data object Frequent : Screen("frequent")
    data object Settings : Screen("settings")

    // Sub-screens
    data object AddEdit : Screen("add_edit?itemId={itemId}&listId={listId}") {
        /**
         * Ids are plain Longs, so no encoding is needed, and both default to 0; for example,
         * createRoute(listId = 5) gives "add_edit?itemId=0&listId=5".
         */
        fun createRoute(itemId: Long = 0, listId: Long = 0) =
            "add_edit?itemId=$itemId&listId=$listId"
    }
    data object CardAddEdit : Screen("card_add_edit?cardId={cardId}") {
        fun createRoute(cardId: Long = 0) = "card_add_edit?cardId=$cardId"
    }
    /**
     * The card id sits in the path rather than the query, and createRoute has no default; for
     * example, createRoute(7) gives "card_detail/7".
     */
    data object CardDetail : Screen("card_detail/{cardId}") {
        fun createRoute(cardId: Long) = "card_detail/$cardId"
    }
    data object CardFullscreenCode : Screen("card_fullscreen/{cardId}") {
        fun createRoute(cardId: Long) = "card_fullscreen/$cardId"
    }
    data object Friends : Screen("friends")
    data object PeopleSearch : Screen("people_search")
    // Profile / Settings
    data object Profile : Screen("profile")
    data object ProfileEdit : Screen("profile_edit")
    data object Security : Screen("security")
    data object Notifications : Screen("notifications")

    data object Family : Screen("family")
}
