package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Содержимое экрана настроек внутри Scaffold: список секций с заголовками.
 */
@Composable
internal fun SettingsScreenContent(
    innerPadding: PaddingValues,
    authState: androidx.compose.runtime.State<com.quaderia.pokupki.data.repository.AuthState>,
    onNavigateToProfile: () -> Unit,
    syncStatus: androidx.compose.runtime.State<com.quaderia.pokupki.data.sync.SyncStatus>,
    onNavigateToVerifyEmail: (String) -> Unit,
    onNavigateToSecurity: () -> Unit,
    onNavigateToLogin: () -> Unit,
    uiState: androidx.compose.runtime.State<SettingsUiState>,
    viewModel: SettingsViewModel,
    onShowSnackbar: (String, String?, Function0<Unit>?) -> Unit,
    photoPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
    availableUpdate: androidx.compose.runtime.State<com.quaderia.pokupki.data.updater.UpdateManifest?>,
    scope: kotlinx.coroutines.CoroutineScope,
    showCategoryManagerDialog: androidx.compose.runtime.MutableState<Boolean>,
    showDeleteCompletedDialog: androidx.compose.runtime.MutableState<Boolean>,
    showClearAllDialog: androidx.compose.runtime.MutableState<Boolean>,
    activeUpdateManifest: androidx.compose.runtime.MutableState<com.quaderia.pokupki.data.updater.UpdateManifest?>,
    isCheckingForUpdates: androidx.compose.runtime.MutableState<Boolean>,
) {
    // innerPadding from the Scaffold is a modifier so the list stays clear of its bars.
    // contentPadding lies inside the scrolled area, so the 128 dp bottom gap scrolls with the list
    // and lets the last card rise above the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 128.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Headers and sections are separate items with no keys, so each is identified by position.
        // The order of these calls is the on-screen order, and adding a section shifts every later
        // item.
        item { SettingsAccountHeader() }
        item {
            SettingsAccountSection(
                onNavigateToProfile,
                authState,
                onNavigateToVerifyEmail,
                onNavigateToSecurity,
                syncStatus,
                onNavigateToLogin
            )
        }
        item { SettingsCategoriesHeader() }
        item { SettingsCategoriesSection(uiState, showCategoryManagerDialog) }
        item { SettingsAppearanceHeader() }
        item { SettingsAppearanceSection(uiState, onShowSnackbar, viewModel) }
        item { SettingsWallpaperHeader() }
        item { PhotoPickerItem(uiState, photoPickerLauncher, viewModel, onShowSnackbar).run { Content() } }
        item { SettingsBehaviorHeader() }
        item { SettingsSwitchesCard(viewModel, uiState).run { Content() } }
        item { SettingsDataHeader() }
        item { SettingsDataSection(uiState, viewModel, onShowSnackbar, showDeleteCompletedDialog, showClearAllDialog) }
        item { SettingsUpdatesHeader() }
        // As a lazy item, this section is composed only when it scrolls near the viewport.
        item { SettingsUpdatesSection(scope, onShowSnackbar, availableUpdate, activeUpdateManifest, isCheckingForUpdates) }
    }
}
