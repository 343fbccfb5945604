/*
 * Shows six boolean settings as switch rows, in the order they are written. Each row shows one
 * field of the current settings and sends a toggle to the matching SettingsViewModel setter. The
 * switches hold no state of their own. A row changes only after the view model's update reaches
 * uiState and triggers recomposition.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class SettingsSwitchesContent(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>,
) {
    /**
     * The ColumnScope receiver lets this be called only from a column-scoped caller such as a
     * Card. The rows are laid out by the inner Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column {
            // The settings are read once per composition, and each row gets a snapshot of them, so
            // the checked values stay in step with each other.
            val settings = uiState.value.settings
            SettingSwitchItem(
                title = "Показывать выполненные",
                subtitle = "Отображать зачеркнутые товары в списке",
                checked = settings.showCompleted,
                onCheckedChange = remember(viewModel) { { viewModel.setShowCompleted(it) } },
                icon = Icons.Rounded.Visibility,
            )
            SettingSwitchItem(
                title = "Группировать по категориям",
                subtitle = "Разделять покупки на секции с заголовками категорий",
                checked = settings.groupByCategory,
                onCheckedChange = remember(viewModel) { { viewModel.setGroupByCategory(it) } },
                icon = Icons.Rounded.Category,
            )
            SettingSwitchItem(
                title = "Подтверждать удаление",
                subtitle = "Запрашивать подтверждение перед удалением товара",
                checked = settings.confirmDelete,
                onCheckedChange = remember(viewModel) { { viewModel.setConfirmDelete(it) } },
                icon = Icons.Rounded.WarningAmber,
            )
            SettingSwitchItem(
                title = "Вибрация при отметке",
                subtitle = "Тактильный отклик при выполнении товара",
                checked = settings.vibrateOnCheck,
                onCheckedChange = remember(viewModel) { { viewModel.setVibrateOnCheck(it) } },
                icon = Icons.Rounded.Vibration,
            )
            // This row and the next pass no icon, so the default value of SettingSwitchItem's icon
            // parameter applies.
            SettingSwitchItem(
                title = "Сохранять последнее количество",
                subtitle = "Подставлять последнее выбранное количество при добавлении",
                checked = settings.rememberLastQuantity,
                onCheckedChange = remember(viewModel) { { viewModel.setRememberLastQuantity(it) } },
            )
            SettingSwitchItem(
                title = "Сохранять последнюю категорию",
                subtitle = "Подставлять последнюю выбранную категорию при добавлении",
                checked = settings.rememberLastCategory,
                onCheckedChange = remember(viewModel) { { viewModel.setRememberLastCategory(it) } },
            )
        }
    }
}
