/*
 * Keeps the old camera dialog entry point working by passing its callbacks and modifier unchanged
 * to FloatingCameraModal.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Deprecated - use FloatingCameraModal instead
@Deprecated("Use FloatingCameraModal instead", ReplaceWith("FloatingCameraModal(onPhotoCaptured, onDismiss, modifier)"))
@Composable
fun CameraCaptureDialog(
    onPhotoCaptured: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Everything passes through as is, so callers see exactly the same capture and dismiss
    // behaviour as a direct FloatingCameraModal call.
    FloatingCameraModal(
        onPhotoCaptured = onPhotoCaptured,
        onDismiss = onDismiss,
        modifier = modifier
    )
}
