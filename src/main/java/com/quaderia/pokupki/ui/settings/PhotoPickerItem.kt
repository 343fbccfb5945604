/*
 * Builds the wallpaper card of the settings screen. PhotoPickerItem only wraps
 * PhotoPickerCardContent in a themed full-width Card and passes its four dependencies through
 * unchanged. The content reads the current SettingsUiState on each composition. When a wallpaper
 * path is set, it shows a preview from that file, the wallpaper mode buttons and a remove button.
 * A new image is requested through the launcher passed in, and removal goes through the view
 * model, which is handed a snackbar callback.
 */
package com.quaderia.pokupki.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaderia.pokupki.theme.cardShape
import java.io.File

class PhotoPickerItem(
    private val uiState: State<SettingsUiState>,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val viewModel: SettingsViewModel,
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
) {
    /**
     * Declared on LazyItemScope so it is called from a lazy list item; the scope's own members are
     * not used.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            PhotoPickerCardContent(uiState, photoPickerLauncher, viewModel, onShowSnackbar)
        }
    }
}

/**
 * Обои: превью и режим, когда фото выбрано; выбор нового фото и удаление. Пока цвета фото
 * анализируются, кнопка выбора неактивна.
 */
@Composable
internal fun ColumnScope.PhotoPickerCardContent(
    uiState: State<SettingsUiState>,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    viewModel: SettingsViewModel,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
) {
    // Both values are read through State.value during composition, so a change in uiState
    // recomposes this card with the new path and flag.
    val wallpaperPath = uiState.value.settings.wallpaperPath
    val isAnalyzing = uiState.value.isWallpaperAnalyzing
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A null path means no wallpaper: no preview or mode row is drawn, and the pick button
        // reads as a first choice.
        if (wallpaperPath != null) {
            // Coil loads the stored path as a File, and Crop fills the 140dp-high strip, trimming
            // whatever overflows the rounded clip.
            AsyncImage(
                model = File(wallpaperPath),
                contentDescription = "Обои",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(16.dp))
            )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // WallpaperModeSegmentedButtons(viewModel, uiState) returns a function that is
                // called here with the segmented row's scope as its argument.
                WallpaperModeSegmentedButtons(viewModel, uiState)(this)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilledTonalButton(
                onClick = {
                    photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                enabled = !isAnalyzing
            ) {
                // Analysis wins over the path check, so while isAnalyzing is true the label is
                // "Анализ цветов..." whether or not a wallpaper exists. Otherwise a null path
                // gives "Выбрать фото" and any set path gives "Сменить фото".
                Text(if (isAnalyzing) "Анализ цветов..." else if (wallpaperPath == null) "Выбрать фото" else "Сменить фото")
            }
            if (wallpaperPath != null) {
                // The snackbar gets only a message, with no action label and no action, and it is
                // shown only when removeWallpaper invokes the callback.
                OutlinedButton(onClick = { viewModel.removeWallpaper { onShowSnackbar("Обои удалены", null, null) } }) {
                    Text("Удалить обои")
                }
            }
        }
    }
}
