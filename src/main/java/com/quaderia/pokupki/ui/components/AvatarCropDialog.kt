/*
 * Holds all of the avatar crop state and passes it down as mutable holders, so AvatarCropSurface
 * and the content below it share the objects remembered here. A LaunchedEffect keyed on the path
 * decodes the photo once for each new path. The loading flag is raised before the decode and
 * cleared after it, so the content can tell a decode in progress from a finished one that produced
 * null. The crop circle size is converted to pixels here, so everything below works in pixels.
 */
package com.quaderia.pokupki.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen dialog to pan, zoom and rotate the photo at [photoPath] under a round frame. Done
 * writes a 512×512 JPEG and hands it to [onConfirm]; [isSaving] locks the controls meanwhile and
 * [errorMessage] shows above the photo.
 */
@Composable
fun AvatarCropDialog(
    photoPath: String,
    isSaving: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (File) -> Unit
) {
    // Every holder is remembered at this level, so rotation, zoom, pan and the decoded bitmap
    // survive recomposition of the dialog.
    val isProcessingCrop = remember { mutableStateOf(false) }
    val rotationDegrees = remember { mutableIntStateOf(0) }
    val sourceBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoadingBitmap = remember { mutableStateOf(true) }
    val scale = remember { mutableFloatStateOf(1f) }
    val panOffset = remember { mutableStateOf(Offset.Zero) }
    // The fixed 280 dp frame in pixels for the current density; for example, at density 3.0 this
    // is 840 px.
    val cropDiameterPx = with(LocalDensity.current) { 280.dp.toPx() }

    // Decoded off the main thread; an unreadable file leaves the bitmap null, which the content
    // reports.
    LaunchedEffect(photoPath) {
        // Raised again whenever the path changes, so a new photo reports loading until its own
        // decode has finished.
        isLoadingBitmap.value = true
        sourceBitmap.value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(photoPath) }
        isLoadingBitmap.value = false
    }

    // usePlatformDefaultWidth = false lets the dialog span the whole screen width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The scope remembered here survives recompositions and is cancelled when the dialog
        // leaves the composition.
        AvatarCropSurface(
            errorMessage = errorMessage,
            onDismiss = onDismiss,
            isUploading = isSaving,
            isProcessingCrop = isProcessingCrop,
            rotationDegrees = rotationDegrees,
            sourceBitmap = sourceBitmap,
            isLoadingBitmap = isLoadingBitmap,
            scale = scale,
            panOffset = panOffset,
            cropDiameterPx = cropDiameterPx,
            coroutineScope = rememberCoroutineScope(),
            context = LocalContext.current,
            onCropConfirmed = onConfirm
        )
    }
}
