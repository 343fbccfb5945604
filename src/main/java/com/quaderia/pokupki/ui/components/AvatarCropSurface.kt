/*
 * Sits between the avatar crop dialog and its content and adds nothing but a full-screen black
 * backdrop. The state arrives as MutableState holders rather than plain values, so any write made
 * further down lands in the same objects the dialog remembers. The dialog's isSaving arrives here
 * as isUploading, and its onConfirm arrives as onCropConfirmed.
 */
package com.quaderia.pokupki.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the crop content in a full-screen black surface. Every argument is passed through
 * unchanged, so the state holders stay shared with the caller.
 */
@Composable
internal fun AvatarCropSurface(
    errorMessage: String?,
    onDismiss: () -> Unit,
    isUploading: Boolean,
    isProcessingCrop: MutableState<Boolean>,
    rotationDegrees: MutableIntState,
    sourceBitmap: MutableState<Bitmap?>,
    isLoadingBitmap: MutableState<Boolean>,
    scale: MutableFloatState,
    panOffset: MutableState<Offset>,
    cropDiameterPx: Float,
    coroutineScope: CoroutineScope,
    context: Context,
    onCropConfirmed: (File) -> Unit,
) {
    // Black is set both as the background and as the Surface colour, so no theme colour shows
    // behind the image.
    Surface(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        color = Color.Black,
    ) {
        // Every argument is forwarded under the same name. A new content parameter must be added
        // to this signature and also to the dialog's call.
        AvatarCropDialogContent(
            errorMessage = errorMessage,
            onDismiss = onDismiss,
            isUploading = isUploading,
            isProcessingCrop = isProcessingCrop,
            rotationDegrees = rotationDegrees,
            sourceBitmap = sourceBitmap,
            isLoadingBitmap = isLoadingBitmap,
            scale = scale,
            panOffset = panOffset,
            cropDiameterPx = cropDiameterPx,
            coroutineScope = coroutineScope,
            context = context,
            onCropConfirmed = onCropConfirmed,
        )
    }
}
