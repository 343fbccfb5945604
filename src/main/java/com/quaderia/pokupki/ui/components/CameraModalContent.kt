/*
 * Chooses which camera panel a modal shows, and is called like a composable function. Missing
 * hardware takes precedence. Without permission, the permission panel is shown, with the denied
 * flag's current value passed along. Otherwise the live camera panel gets the capture callback,
 * the starting lens and the avatar mode.
 */
package com.quaderia.pokupki.ui.components

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CameraModalContent(
    private val hasCameraHardware: Boolean,
    private val onDismiss: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onPhotoCaptured: (String) -> Unit,
    private val initialLensFacing: Int,
    private val isAvatarMode: Boolean,
    private val hasCameraPermission: MutableState<Boolean>,
    private val permissionDenied: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (!hasCameraHardware) {
            CameraUnavailablePanel(onDismiss = onDismiss)
        } else if (!hasCameraPermission.value) {
            CameraPermissionPanel(
                permissionDenied = permissionDenied.value,
                onRequestPermission = remember(permissionLauncher) {
                    { permissionLauncher.launch(Manifest.permission.CAMERA) }
                },
                onDismiss = onDismiss
            )
        } else {
            LiveCameraPanel(
                onPhotoCaptured = onPhotoCaptured,
                onDismiss = onDismiss,
                initialLensFacing = initialLensFacing,
                isAvatarMode = isAvatarMode
            )
        }
    }
}
