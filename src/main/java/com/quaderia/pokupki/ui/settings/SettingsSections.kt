/*
 * Draws the settings cards and section headers. A private card wrapper gives every section the
 * same full width, shape and surface colour, and the header helper gives each title the primary
 * colour and a small indent. The account card branches on the auth state and, when signed in, on
 * the sync status. The categories card only raises a dialog flag owned by the caller. The
 * appearance card writes theme and palette choices to the view model and refuses the
 * wallpaper-based palette until a wallpaper path exists. The section functions extend
 * LazyItemScope, so they are called from inside a lazy list item.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.preferences.AppPalette
import com.quaderia.pokupki.data.preferences.AppTheme
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.data.sync.SyncStatus
import com.quaderia.pokupki.theme.cardShape

/**
 * The shared wrapper uses fillMaxWidth, the app's cardShape and the surfaceContainer colour, so
 * every settings card lines up the same way in the column.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) { content() }
}

/**
 * Аккаунт: без входа — кнопка входа; после входа — профиль, подтверждение почты, безопасность и
 * состояние синхронизации.
 */
@Composable
internal fun LazyItemScope.SettingsAccountSection(
    onNavigateToProfile: () -> Unit,
    authState: State<AuthState>,
    onNavigateToVerifyEmail: (String) -> Unit,
    onNavigateToSecurity: () -> Unit,
    syncStatus: State<SyncStatus>,
    onNavigateToLogin: () -> Unit
) {
    SettingsCard {
        // Binding the state in the when lets the Authenticated branch reach its user through the
        // smart cast; every other state falls through to the sign-in row.
        when (val state = authState.value) {
            is AuthState.Authenticated -> {
                val user = state.user
                // The positional arguments follow SettingActionItem's order: title, subtitle,
                // icon, enabled, isDestructive, onClick.
                SettingActionItem(user.displayName, user.email, Icons.Rounded.AccountCircle, true, false, onNavigateToProfile)
                // This row shows only while the account's address is unverified, and the current
                // address is passed on to the verify route.
                if (!user.emailVerified) {
                    SettingActionItem("Подтвердить e-mail", "Адрес ещё не подтверждён", Icons.Rounded.MarkEmailUnread, true, false) {
                        onNavigateToVerifyEmail(user.email)
                    }
                }
                SettingActionItem("Безопасность", "Пароль, двухфакторная защита, сеансы", Icons.Rounded.Security, true, false, onNavigateToSecurity)
                // The when is used as an expression without else, so it must cover every
                // SyncStatus; a new status will not compile until it gets a label. For example,
                // Error with the message "timeout" shows «Ошибка: timeout».
                val syncLabel = when (val status = syncStatus.value) {
                    is SyncStatus.Syncing -> "Синхронизация..."
                    is SyncStatus.Synced -> "Синхронизировано"
                    is SyncStatus.Offline -> "Офлайн"
                    is SyncStatus.Error -> "Ошибка: ${status.message}"
                    is SyncStatus.Idle -> "Ожидание синхронизации"
                }
                // The sync row opens the same profile screen as the account row at the top.
                SettingActionItem("Синхронизация", syncLabel, Icons.Rounded.CloudSync, true, false, onNavigateToProfile)
            }
            // Loading keeps the button shown but disabled until the stored session is read.
            else -> SettingActionItem(
                "Войти", "Списки на всех устройствах и совместные покупки", Icons.Rounded.Login,
                enabled = state !is AuthState.Loading, isDestructive = false, onClick = onNavigateToLogin
            )
        }
    }
}

/** Категории: открывает диалог управления категориями. */
@Composable
internal fun LazyItemScope.SettingsCategoriesSection(
    uiState: State<SettingsUiState>,
    showCategoryManagerDialog: MutableState<Boolean>
) {
    // The subtitle counts the categories in uiState, so three categories give «Категорий: 3». The
    // click only sets the flag that SettingsScreen watches.
    SettingsCard {
        SettingActionItem(
            "Категории товаров", "Категорий: ${uiState.value.categories.size}", Icons.Rounded.Category,
            enabled = true, isDestructive = false, onClick = { showCategoryManagerDialog.value = true }
        )
    }
}

/**
 * Оформление: тема и палитра. Палитра «По обоям» без выбранного фото не включается.
 */
@Composable
internal fun LazyItemScope.SettingsAppearanceSection(
    uiState: State<SettingsUiState>,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    viewModel: SettingsViewModel
) {
    // This is read once per recomposition. The click lambdas below close over this snapshot, so a
    // click checks the wallpaper path as it stood at the last recomposition.
    val settings = uiState.value.settings
    SettingsCard {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Тема", style = MaterialTheme.typography.titleSmall)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // There is one segmented button per AppTheme entry. Index and count pick each
                // button's shape, so with three entries, index 0 gets the rounded start and index
                // 2 the rounded end.
                AppTheme.entries.forEachIndexed { index, theme ->
                    SegmentedButton(
                        selected = settings.theme == theme,
                        onClick = { viewModel.setTheme(theme) },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = AppTheme.entries.size)
                    ) { Text(theme.displayName) }
                }
            }
            Text("Палитра", style = MaterialTheme.typography.titleSmall)
            // Horizontal scrolling keeps every swatch reachable when the row is wider than the
            // card.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each palette becomes a 40 dp circular swatch that behaves as a radio button.
                AppPalette.entries.forEach { palette ->
                    val selected = settings.palette == palette
                    // Only the wallpaper palette uses the seed colour stored in settings. When
                    // that seed is null, the swatch falls back to the palette's own
                    // primaryColorHex, as every other palette does.
                    val seed = if (palette == AppPalette.FROM_WALLPAPER) settings.wallpaperSeedColor else null
                    // Modifier order matters here. clip comes before background so the fill is
                    // round, and selectable comes after clip so its touch feedback is clipped to
                    // the circle too. An unselected swatch gets a 0 dp border.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(seed?.let { Color(it) } ?: Color(palette.primaryColorHex))
                            .border(if (selected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                            .selectable(selected = selected, role = Role.RadioButton, onClick = {
                                if (palette == AppPalette.FROM_WALLPAPER && settings.wallpaperPath == null) {
                                    // Without a wallpaper the choice is refused and only this hint
                                    // is shown, so the current palette stays selected.
                                    onShowSnackbar("Сначала выберите фото для обоев", null, null)
                                } else {
                                    viewModel.setPalette(palette)
                                }
                            })
                            .semantics { contentDescription = palette.displayName },
                        contentAlignment = Alignment.Center
                    ) {
                        // The check is always white. The swatch's semantics already carry the
                        // palette name, so the icon needs no description of its own.
                        if (selected) Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White)
                    }
                }
            }
        }
    }
}

@Composable
private fun SettingsSectionHeader(title: String) {
    // The title sits 8 dp in from the start and 8 dp below the previous item, on top of the
    // column's own 16 dp spacing.
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 8.dp, top = 8.dp)
    )
}

/**
 * Each header is a fixed title over SettingsSectionHeader; SettingsScreenContent places each one
 * as its own list item ahead of its section.
 */
@Composable internal fun SettingsAccountHeader() = SettingsSectionHeader("Аккаунт")
@Composable internal fun SettingsCategoriesHeader() = SettingsSectionHeader("Категории")
@Composable internal fun SettingsAppearanceHeader() = SettingsSectionHeader("Оформление")
@Composable internal fun SettingsWallpaperHeader() = SettingsSectionHeader("Обои")
@Composable internal fun SettingsBehaviorHeader() = SettingsSectionHeader("Поведение")
@Composable internal fun SettingsDataHeader() = SettingsSectionHeader("Данные")
@Composable internal fun SettingsUpdatesHeader() = SettingsSectionHeader("Обновления")
