package com.quaderia.pokupki.ui.navigation

/**
 * Represents a target destination for navigation.
 */
data class NavigationTarget(
    val route: String,
    val targetTab: Int? = null,
    val entityId: String? = null,
    val entityType: String? = null,
    val notificationType: String? = null
)
