/*
 * Builds the settings screen. It collects the view model's state and the app-wide auth, sync and
 * update flows as Compose State, keeps the open flags of three dialogs along with the update
 * manifest and the checking flag, and hands all of them down to SettingsScreenContent. Sections
 * below only set a flag to true. This function reads that flag and composes the matching dialog
 * over the Scaffold, and each dialog sets its own flag back to false on dismiss. The photo
 * picker's result goes back into the view model, which reports success through the snackbar
 * callback.
 */
package com.quaderia.pokupki.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.updater.UpdateManifest
import com.quaderia.pokupki.ui.components.CategoryManagerDialog

/**
 * Экран настроек: аккаунт, категории, оформление, обои, поведение списка, очистка и обновления.
 * Удаление выполненных (при включённом подтверждении) и очистка списка сначала спрашивают.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToVerifyEmail: (String) -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToSecurity: () -> Unit,
) {
    val app = PokupkiApp.getInstance()
    // collectAsState subscribes while this composable is in the composition, and each new value
    // recomposes only the code that reads .value.
    val uiState = viewModel.uiState.collectAsState()
    val authState = app.authRepository.authState.collectAsState()
    val syncStatus = app.syncEngine.syncStatus.collectAsState()
    val availableUpdate = app.updateManager.availableUpdate.collectAsState()
    // This scope is tied to the composition and is passed to the updates section, so a running
    // update check is cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The picker hands back null when the user leaves it without choosing.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.onWallpaperPicked(it) { onShowSnackbar("Обои установлены", null, null) } }
    }
    // These are plain remember and not rememberSaveable, so the flags return to false when the
    // activity is recreated, which closes any open dialog.
    val showCategoryManagerDialog = remember { mutableStateOf(false) }
    val showDeleteCompletedDialog = remember { mutableStateOf(false) }
    val showClearAllDialog = remember { mutableStateOf(false) }
    // The updates section sets this to the manifest it wants shown; null means no update offer has
    // been raised from this screen.
    val activeUpdateManifest = remember { mutableStateOf<UpdateManifest?>(null) }
    // True while a manual check runs. The updates row reads it to disable itself and show its
    // progress text.
    val isCheckingForUpdates = remember { mutableStateOf(false) }

    // The container and app bar are transparent so that whatever is drawn behind this screen shows
    // through.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                actions = {
                    IconButton(onClick = onNavigateToNotifications) {
                        Icon(Icons.Rounded.Notifications, contentDescription = "Уведомления")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        }
    ) { innerPadding ->
        SettingsScreenContent(
            innerPadding, authState, onNavigateToProfile, syncStatus, onNavigateToVerifyEmail,
            onNavigateToSecurity, onNavigateToLogin, uiState, viewModel, onShowSnackbar, photoPickerLauncher,
            availableUpdate, scope, showCategoryManagerDialog, showDeleteCompletedDialog, showClearAllDialog,
            activeUpdateManifest, isCheckingForUpdates
        )
    }

    // The dialogs come after the Scaffold so they compose on top of it. The category manager edits
    // through view-model references and asks the view model for each category's item count.
    if (showCategoryManagerDialog.value) {
        CategoryManagerDialog(
            categories = uiState.value.categories,
            getItemCountForCategory = viewModel::getItemCountByCategory,
            onAddCategory = viewModel::addCategory,
            onUpdateCategory = viewModel::updateCategory,
            onDeleteCategory = viewModel::deleteCategory,
            onDismiss = { showCategoryManagerDialog.value = false }
        )
    }

    // The count in the text is read from uiState on every recomposition, so it follows the list
    // while the prompt is open.
    if (showDeleteCompletedDialog.value) {
        SettingsConfirmDialog(
            title = "Удалить выполненные?",
            text = "Будет удалено товаров: ${uiState.value.completedCount}.",
            confirmText = "Удалить",
            onConfirm = { viewModel.deleteCompletedItems { onShowSnackbar("Выполненные товары удалены", null, null) } },
            onDismiss = { showDeleteCompletedDialog.value = false }
        )
    }

    // This is the same pattern for a full clear. The snackbar appears only when clearAllItems
    // invokes its completion callback.
    if (showClearAllDialog.value) {
        SettingsConfirmDialog(
            title = "Очистить весь список?",
            text = "Все товары и их фотографии будут удалены без возможности восстановления.",
            confirmText = "Очистить",
            onConfirm = { viewModel.clearAllItems { onShowSnackbar("Список очищен", null, null) } },
            onDismiss = { showClearAllDialog.value = false }
        )
    }
}

/** Подтверждение необратимого действия; подтверждение и отмена закрывают диалог. */
@Composable
private fun SettingsConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest covers the back press and a tap outside, so both act like Отмена. The
    // confirm button runs onConfirm before onDismiss, so the action is already started when the
    // flag that shows the dialog is cleared in the same click.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                // The error colour marks the confirm button as the destructive choice.
                Text(confirmText, color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
