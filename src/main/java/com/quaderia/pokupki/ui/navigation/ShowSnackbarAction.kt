/*
 * Shows a short snackbar with one action, after dismissing any current one, and runs the callback
 * only if that action is tapped.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showSnackbarAction(
    snackbarHostState: SnackbarHostState,
    message: String,
    actionLabel: String,
    onAction: (() -> Unit)?
) {
    // Dismiss any existing snackbar
    snackbarHostState.currentSnackbarData?.dismiss()

    // Suspends until the snackbar is dismissed, times out or its action is tapped.
    val result = snackbarHostState.showSnackbar(
        message = message,
        actionLabel = actionLabel,
        duration = SnackbarDuration.Short
    )

    if (result == SnackbarResult.ActionPerformed) {
        onAction?.invoke()
    }
}
