package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaderia.pokupki.theme.cardShape
import kotlinx.coroutines.CoroutineScope

/**
 * Секция обновлений.
 */
@Composable
internal fun LazyItemScope.SettingsScreenItem7(
    scope: CoroutineScope,
    onShowSnackbar: (String, String, Function0<Unit>?) -> Unit,
    availableUpdate: androidx.compose.runtime.State<com.quaderia.pokupki.data.updater.UpdateManifest?>,
    activeUpdateManifest: androidx.compose.runtime.MutableState<com.quaderia.pokupki.data.updater.UpdateManifest?>,
    isCheckingForUpdates: androidx.compose.runtime.MutableState<Boolean>
) {
    // The State holders are passed on without being read here, so a change to them recomposes the
    // inner content rather than this card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) { SettingsScreenItem7Content(scope, onShowSnackbar, availableUpdate, activeUpdateManifest, isCheckingForUpdates) }
}
