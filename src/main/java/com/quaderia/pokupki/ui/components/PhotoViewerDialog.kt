/*
 * Shows one product photo full screen on a black background. The path or address is turned into an
 * image model once, Coil's AsyncImage loads that model scaled to fit, and a close button sits over
 * the top-right corner. The close button and the dialog's own dismiss request (back press or
 * outside tap) both call the same onDismiss.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.quaderia.pokupki.util.ImageModelResolver

/**
 * Фото на весь экран; photoUrl — локальный путь или адрес на сервере.
 */
@Composable
fun PhotoViewerDialog(photoUrl: String, onDismiss: () -> Unit) {
    // Keyed on photoUrl, so the resolver runs again only when a different photo is passed, not on
    // every recomposition.
    val model = remember(photoUrl) { ImageModelResolver.resolveImageModel(photoUrl) }
    // Without usePlatformDefaultWidth = false the dialog is held to the platform's default width,
    // and the black box could not fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // Fit keeps the whole photo visible with black bars instead of cropping it.
            AsyncImage(
                model = model,
                contentDescription = "Фото товара",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // Declared after the image, so it is drawn on top of it; statusBarsPadding keeps it
            // below the status bar.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp)
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = Color.White)
            }
        }
    }
}
