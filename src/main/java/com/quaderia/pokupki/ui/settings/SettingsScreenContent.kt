/*
 * Lays out the settings screen as one lazy column of alternating section headers and cards, in a
 * fixed order: account, categories, appearance, wallpaper, behaviour, data and updates. It owns no
 * state. Every State and MutableState it receives comes from SettingsScreen and is passed straight
 * to the section that reads or writes it, so when a section sets a dialog flag, the parent screen
 * opens that dialog.
 */
package com.quaderia.pokupki.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.data.sync.SyncStatus
import com.quaderia.pokupki.data.updater.UpdateManifest
import kotlinx.coroutines.CoroutineScope

/**
 * Содержимое экрана настроек внутри Scaffold: список секций с заголовками.
 */
@Composable
internal fun SettingsScreenContent(
    innerPadding: PaddingValues,
    authState: State<AuthState>,
    onNavigateToProfile: () -> Unit,
    syncStatus: State<SyncStatus>,
    onNavigateToVerifyEmail: (String) -> Unit,
    onNavigateToSecurity: () -> Unit,
    onNavigateToLogin: () -> Unit,
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    availableUpdate: State<UpdateManifest?>,
    scope: CoroutineScope,
    showCategoryManagerDialog: MutableState<Boolean>,
    showDeleteCompletedDialog: MutableState<Boolean>,
    showClearAllDialog: MutableState<Boolean>,
    activeUpdateManifest: MutableState<UpdateManifest?>,
    isCheckingForUpdates: MutableState<Boolean>,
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
        // The auth and sync State holders are passed down unread, so only this item recomposes
        // when the sign-in or sync status changes.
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
        // The section only sets showCategoryManagerDialog; the dialog itself is composed by
        // SettingsScreen.
        item { SettingsCategoriesSection(uiState, showCategoryManagerDialog) }
        item { SettingsAppearanceHeader() }
        item { SettingsAppearanceSection(uiState, onShowSnackbar, viewModel) }
        item { SettingsWallpaperHeader() }
        // Each of these two is created with its inputs and then drawn through its Content()
        // member. The picker item gets the launcher created in SettingsScreen, whose result goes
        // to viewModel.onWallpaperPicked.
        item { PhotoPickerItem(uiState, photoPickerLauncher, viewModel, onShowSnackbar).run { Content() } }
        item { SettingsBehaviorHeader() }
        item { SettingsSwitchesCard(viewModel, uiState).run { Content() } }
        item { SettingsDataHeader() }
        // Only the flags reach the data section; the confirmation dialogs that act on them, and
        // the deletions they start, are composed in SettingsScreen.
        item { SettingsDataSection(uiState, viewModel, onShowSnackbar, showDeleteCompletedDialog, showClearAllDialog) }
        item { SettingsUpdatesHeader() }
        // As a lazy item, this section is composed only when it scrolls near the viewport.
        item { SettingsUpdatesSection(scope, onShowSnackbar, availableUpdate, activeUpdateManifest, isCheckingForUpdates) }
    }
}
