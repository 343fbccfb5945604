package com.quaderia.pokupki.ui.cards.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Close icon for the scanner modal's dismiss button
internal val scannerCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close,
        contentDescription = "Закрыть",
        tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

// Label of the button that requests camera permission
internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
    Text("Разрешить камеру")
}
