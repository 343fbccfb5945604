/*
 * Renders the body of the update offer and drives the download and the install. The shared state
 * holds the DownloadState. The Обновить button collects downloadApk and copies each emission into
 * that state, which redraws the progress bar, the error text and the buttons, and a Completed
 * emission starts the install at once. install() turns the manager's result into one of three
 * outcomes: it closes the dialog, or it keeps the file and asks for the install permission, or it
 * writes an error back into state. An error brings back the Обновить button for a retry.
 */
package com.quaderia.pokupki.ui.updater

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.updater.DownloadState
import com.quaderia.pokupki.data.updater.UpdateManager
import com.quaderia.pokupki.data.updater.UpdateManifest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The update offer: what is new, then the download with its progress, then the install. The
 * download state lives in the dialog, which reads it for its dismiss rules.
 */
@Composable
internal fun UpdateDialogContent(
    manifest: UpdateManifest,
    state: MutableState<DownloadState>,
    onDismiss: () -> Unit,
    coroutineScope: CoroutineScope,
    updateManager: UpdateManager,
    context: Context,
    pendingApkFile: MutableState<File?>,
    showPermissionDialog: () -> Unit
) {
    // This local function lets both the automatic install after a download and the Установить
    // button share one mapping of InstallResult.
    fun install(file: File) {
        when (val result = updateManager.startApkInstallation(context, file)) {
            UpdateManager.InstallResult.Success -> onDismiss()
            UpdateManager.InstallResult.PermissionRequired -> {
                // The file is kept in the caller-owned pendingApkFile before the permission prompt
                // is requested. The dialog state stays Completed, so Установить remains offered.
                pendingApkFile.value = file
                showPermissionDialog()
            }
            is UpdateManager.InstallResult.IncompatibleSignature ->
                state.value = DownloadState.Error("Обновление подписано другим ключом, установка невозможна")
            is UpdateManager.InstallResult.Error -> state.value = DownloadState.Error(result.message)
        }
    }

    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(manifest.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Версия ${manifest.versionName}", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        Text(manifest.message, style = MaterialTheme.typography.bodyMedium)
        // Each release note becomes one bullet line; an empty list adds nothing.
        manifest.releaseNotes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }

        when (val current = state.value) {
            is DownloadState.Downloading -> {
                // percent runs from 0 to 100, and dividing by 100f gives the 0 to 1 fraction the
                // indicator takes, so 45 becomes 0.45.
                LinearProgressIndicator(progress = { current.percent / 100f }, modifier = Modifier.fillMaxWidth())
                Text("Загрузка: ${current.percent}%", style = MaterialTheme.typography.bodySmall)
            }
            is DownloadState.Error -> Text(current.message, color = MaterialTheme.colorScheme.error)
            else -> Unit
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Позже appears only for an optional update and never during a download, so a
            // mandatory update offers no way out through these buttons.
            if (!manifest.mandatory && state.value !is DownloadState.Downloading) {
                TextButton(onClick = onDismiss) { Text("Позже") }
            }
            // The button depends on the state. Completed offers Установить for the downloaded
            // file, Downloading shows no button, and every other state, Error included, offers
            // Обновить, which starts a fresh download.
            when (val current = state.value) {
                is DownloadState.Completed -> Button(onClick = { install(current.apkFile) }) { Text("Установить") }
                is DownloadState.Downloading -> Unit
                else -> Button(onClick = {
                    coroutineScope.launch {
                        // Each emission replaces the dialog state, and Completed also starts the
                        // install right away. Установить is therefore needed only when that first
                        // install does not close the dialog.
                        updateManager.downloadApk(manifest).collect { next ->
                            state.value = next
                            if (next is DownloadState.Completed) install(next.apkFile)
                        }
                    }
                }) { Text("Обновить") }
            }
        }
    }
}
