/*
 * Shows the app-update row inside a settings card. If the update manager has already found an
 * update, tapping the row puts that manifest into activeUpdateManifest. Otherwise the tap launches
 * a forced manual check on the screen's scope and sets isCheckingForUpdates for as long as the
 * check runs. The check's outcome either goes into activeUpdateManifest the same way or is
 * reported through the snackbar. The row's title, subtitle and enabled state all follow
 * availableUpdate and the checking flag.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.updater.UpdateCheckResult
import com.quaderia.pokupki.data.updater.UpdateManifest
import com.quaderia.pokupki.theme.cardShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Секция обновлений.
 */
@Composable
internal fun LazyItemScope.SettingsUpdatesSection(
    scope: CoroutineScope,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    availableUpdate: State<UpdateManifest?>,
    activeUpdateManifest: MutableState<UpdateManifest?>,
    isCheckingForUpdates: MutableState<Boolean>
) {
    // The State holders are passed on without being read here, so a change to them recomposes the
    // inner content rather than this card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) { SettingsUpdatesSectionContent(scope, onShowSnackbar, availableUpdate, activeUpdateManifest, isCheckingForUpdates) }
}

/**
 * Уже найденное обновление открывается сразу; иначе проверка запускается вручную, без паузы
 * между автоматическими проверками.
 */
@Composable
internal fun ColumnScope.SettingsUpdatesSectionContent(
    scope: CoroutineScope,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    availableUpdate: State<UpdateManifest?>,
    activeUpdateManifest: MutableState<UpdateManifest?>,
    isCheckingForUpdates: MutableState<Boolean>
) {
    val context = LocalContext.current
    // The installed version comes from the package manager's entry for this app's own package.
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    // Reading the value here makes the row recompose whenever availableUpdate changes.
    val update = availableUpdate.value
    SettingActionItem(
        title = if (update != null) "Доступна версия ${update.versionName}" else "Проверить обновления",
        subtitle = if (isCheckingForUpdates.value) "Проверка..." else "Установлена версия $versionName",
        icon = Icons.Rounded.SystemUpdate,
        enabled = !isCheckingForUpdates.value,
        isDestructive = false,
        onClick = {
            if (update != null) {
                activeUpdateManifest.value = update
            } else {
                // The check runs on the screen's scope, so it stops if the settings screen leaves
                // the composition.
                scope.launch {
                    // The flag is set before the suspending call, so the row disables itself and
                    // shows «Проверка...», which blocks a second tap while the check runs.
                    isCheckingForUpdates.value = true
                    val result = PokupkiApp.getInstance().updateManager.checkForUpdate(forceManual = true)
                    // The flag is cleared before the result is handled, so the row is usable again
                    // by the time a snackbar or update offer appears.
                    isCheckingForUpdates.value = false
                    // All three results are handled. UpdateAvailable takes the same path as an
                    // update that was already known, through activeUpdateManifest.
                    when (result) {
                        is UpdateCheckResult.UpdateAvailable -> activeUpdateManifest.value = result.manifest
                        is UpdateCheckResult.UpToDate -> onShowSnackbar("Установлена последняя версия", null, null)
                        is UpdateCheckResult.Error -> onShowSnackbar(result.message, null, null)
                    }
                }
            }
        }
    )
}
