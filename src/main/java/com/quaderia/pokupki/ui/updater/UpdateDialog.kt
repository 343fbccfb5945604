/*
 * Shows an update offer in a wide dialog and, when asked, a second dialog that sends the user to
 * the system setting for installing packages from this app. The composable owns three pieces of
 * remembered state: the download state, a flag for the permission dialog and a pending APK file.
 * It hands all three, with the update manager and a callback that raises the flag, to
 * UpdateDialogContent. Whether the main dialog can be dismissed is worked out again from the
 * manifest's mandatory flag and the current download state on every recomposition.
 */
package com.quaderia.pokupki.ui.updater

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaderia.pokupki.data.updater.DownloadState
import com.quaderia.pokupki.data.updater.UpdateManager
import com.quaderia.pokupki.data.updater.UpdateManifest
import java.io.File

/**
 * A beautiful Material Design 3 dialog that shows the update information
 * and handles the downloading process.
 */
@Composable
fun UpdateDialog(
    manifest: UpdateManifest,
    updateManager: UpdateManager,
    onDismiss: () -> Unit
) {
    // The same context goes to the settings call and to the content, so both act on the context
    // that hosts this composition.
    val context: Context = LocalContext.current
    // This scope is tied to the composable's lifetime, so coroutines the content launches through
    // it are cancelled when the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The state starts as Idle. It is read in the dismiss rules below, so each change to it
    // recomposes the dialog and refreshes DialogProperties. It is held with remember rather than
    // rememberSaveable, so it goes back to Idle if the activity is recreated.
    val state = remember { mutableStateOf<DownloadState>(DownloadState.Idle) }
    val showPermissionDialog = remember { mutableStateOf(false) }
    // This file slot is shared with the content. It stays null until the content stores a file in
    // it, and it survives recomposition but not activity recreation.
    val pendingApkFile = remember { mutableStateOf<File?>(null) }

    // Permission explanation dialog
    if (showPermissionDialog.value) {
        // This dialog is composed only while the flag is true. The confirm button, the "later"
        // button and an outside dismissal all clear the flag, and the confirm button clears it
        // before opening settings.
        AlertDialog(
            onDismissRequest = { showPermissionDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showPermissionDialog.value = false
                        updateManager.openInstallPermissionSettings(context)
                    }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Settings,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Открыть настройки")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showPermissionDialog.value = false }
                ) {
                    Text("Позже")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Security,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            },
            title = {
                Text(
                    text = "Нужно разрешение",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = "Для установки обновления необходимо разрешить установку из неизвестных источников для этого приложения. Пожалуйста, включите разрешение в настройках и вернитесь.",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            shape = RoundedCornerShape(24.dp)
        )
    }

    // usePlatformDefaultWidth is false, so the Surface's 0.92 width fraction sets the dialog width
    // instead of the platform default.
    Dialog(
        onDismissRequest = {
            if (!manifest.mandatory && state.value !is DownloadState.Downloading) {
                // Back presses and outside taps reach onDismiss only when both conditions hold.
                // For example, with mandatory set to true, or while the state is Downloading, the
                // request is ignored, which matches the dismiss properties below.
                onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !manifest.mandatory && state.value !is DownloadState.Downloading,
            dismissOnClickOutside = !manifest.mandatory && state.value !is DownloadState.Downloading,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 6.dp
        ) {
            // The content receives the MutableState holders themselves, not their values, so it
            // can change the download state and the pending file directly. It can open the
            // permission dialog only through the lambda.
            UpdateDialogContent(
                manifest = manifest,
                state = state,
                onDismiss = onDismiss,
                coroutineScope = coroutineScope,
                updateManager = updateManager,
                context = context,
                pendingApkFile = pendingApkFile,
                showPermissionDialog = { showPermissionDialog.value = true }
            )
        }
    }
}
