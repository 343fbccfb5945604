/*
 * Renders the items of a single-choice segmented button row for picking the wallpaper mode, one
 * per WallpaperMode entry in declaration order. It reads the current mode from the shared settings
 * state and sends clicks to the view model, so a button shows as selected only after the view
 * model updates that state.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quaderia.pokupki.data.preferences.WallpaperMode

/** One segmented button per [WallpaperMode]; the current mode is shown as selected. */
class WallpaperModeSegmentedButtons(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>
) {
    /**
     * Reading uiState.value during composition makes this recompose whenever the settings state
     * changes.
     */
    @Composable
    operator fun invoke(
        singleChoiceSegmentedButtonRowScope: SingleChoiceSegmentedButtonRowScope
    ) {
        WallpaperMode.entries.forEachIndexed { index, mode ->
            val isSelected = uiState.value.settings.wallpaperMode == mode
            // Index and count let the first and last buttons take the outer rounded corners; with
            // three modes, index 0 is the left end and index 2 the right.
            val shape = SegmentedButtonDefaults.itemShape(index = index, count = WallpaperMode.entries.size)
            val colors = SegmentedButtonDefaults.colors(
                activeContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                activeContentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                inactiveContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Remembered per view model and mode so recompositions reuse the same click lambda.
            val onClick = remember(viewModel, mode) { { viewModel.setWallpaperMode(mode) } }
            // The empty icon slot leaves out the default selected checkmark, so only the colors
            // mark the selection.
            singleChoiceSegmentedButtonRowScope.SegmentedButton(
                selected = isSelected,
                onClick = onClick,
                shape = shape,
                colors = colors,
                icon = {},
                label = { Text(text = mode.displayName) }
            )
        }
    }
}
