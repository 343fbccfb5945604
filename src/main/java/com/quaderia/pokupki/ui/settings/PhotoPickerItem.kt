package com.quaderia.pokupki.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.quaderia.pokupki.theme.cardShape

/**
 * Passes the State itself down rather than its value, so the value is read where it is used and
 * not when this object is built.
 */
class PhotoPickerItem(
    private val uiState: State<SettingsUiState>,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val viewModel: SettingsViewModel,
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
) {
    /**
     * An extension on LazyItemScope, so this can only be called from inside a lazy list item.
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
