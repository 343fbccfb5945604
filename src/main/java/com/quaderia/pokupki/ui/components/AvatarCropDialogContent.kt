/*
 * Renders a full-screen avatar crop editor with a top bar, an optional error banner, an image
 * viewport and a bottom action bar. The caller owns and passes in every piece of editing state
 * (scale, pan, rotation, bitmap and the busy flags) as mutable holders. Gestures and buttons here
 * write into those holders, and AvatarCropActionBar receives the same ones. The image is
 * transformed only visually through a graphics layer, and this code never changes the source
 * bitmap. A fixed circle of cropDiameterPx, centered in the viewport, is drawn on top as the crop
 * window.
 */
package com.quaderia.pokupki.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the state holders during composition, so writes to scale, panOffset or rotationDegrees
 * from input trigger recomposition. cropDiameterPx is in pixels, the same units as the Canvas that
 * draws the circle.
 */
@Composable
internal fun AvatarCropDialogContent(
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
    onCropConfirmed: (File) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // This button cannot call onDismiss while an upload or a crop is running.
            IconButton(
                onClick = onDismiss,
                enabled = !isUploading && !isProcessingCrop.value
            ) {
                Icon(Icons.Default.Close, contentDescription = "Отмена", tint = Color.White)
            }
            Text(
                text = "Изменить фото",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // Needs a loaded bitmap as well as both busy flags being clear, since rotating nothing
            // has no effect.
            IconButton(
                onClick = {
                    rotationDegrees.intValue = (rotationDegrees.intValue + 90) % 360
                },
                enabled = !isUploading && !isProcessingCrop.value && sourceBitmap.value != null
            ) {
                Icon(Icons.Default.RotateRight, contentDescription = "Повернуть", tint = Color.White)
            }
        }

        // A blank message counts as no error, so the banner appears only for visible text.
        if (!errorMessage.isNullOrBlank()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Branch order matters. The loading flag wins even if a bitmap is already set, and the
            // failure text appears only when loading is done and no bitmap exists.
            when {
                isLoadingBitmap.value -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                sourceBitmap.value != null -> {
                    // The non-null assertion relies on the branch condition just above, which read
                    // the same state in this composition.
                    val bmp = sourceBitmap.value!!
                    // Caches the conversion per Bitmap instance, so it runs again only when a
                    // different bitmap is set.
                    val imageBitmap = remember(bmp) { bmp.asImageBitmap() }
                    val cropRadius = cropDiameterPx / 2f

                    // The gesture detector restarts when the bitmap or the upload flag changes.
                    // isProcessingCrop is read inside the handler on each event, so it needs no
                    // restart key.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(bmp, isUploading) {
                                // Pinch to zoom and drag to pan, ignored while busy
                                detectTransformGestures { _, pan, zoom, _ ->
                                    if (!isUploading && !isProcessingCrop.value) {
                                        // Zoom multiplies the current scale on each event, and
                                        // this code applies no bounds. Two pinch events of 1.1
                                        // from a scale of 1.0 give 1.21.
                                        scale.floatValue *= zoom
                                        // Pan deltas add up in pixels and feed the translation
                                        // below directly.
                                        panOffset.value += pan
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Pan, scale and rotation are applied at draw time, leaving layout size
                        // untouched. With the default center transform origin, scaling and
                        // rotation pivot on the image center, and translation then shifts that
                        // center away from the crop circle.
                        Image(
                            bitmap = imageBitmap,
                            contentDescription = null,
                            modifier = Modifier.graphicsLayer {
                                translationX = panOffset.value.x
                                translationY = panOffset.value.y
                                scaleX = scale.floatValue
                                scaleY = scale.floatValue
                                rotationZ = rotationDegrees.intValue.toFloat()
                            }
                        )
                        // The overlay fills the same box as the image. Its center therefore
                        // matches the center the image is aligned to, which is where the crop
                        // circle sits.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val w = size.width
                            val h = size.height
                            val cx = w / 2f
                            val cy = h / 2f
                            val borderPath = Path().apply {
                                addRect(Rect(0f, 0f, w, h))
                            }
                            val circlePath = Path().apply {
                                addOval(Rect(center = Offset(cx, cy), radius = cropRadius))
                            }
                            // Subtracting the circle from the full rectangle leaves a hole. Only
                            // the area outside the crop window is dimmed with translucent black.
                            drawPath(
                                path = Path.combine(PathOperation.Difference, borderPath, circlePath),
                                color = Color(0xCC000000)
                            )
                            // The outline is drawn at the same radius as the hole, marking the
                            // exact crop edge; the stroke straddles that radius.
                            drawCircle(
                                color = Color.White.copy(alpha = 0.85f),
                                radius = cropRadius,
                                center = Offset(cx, cy),
                                style = Stroke(width = 2.dp.toPx())
                            )
                        }
                    }
                }
                else -> {
                    // Shown when loading has finished but no bitmap is available.
                    Text(
                        "Не удалось загрузить изображение",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1E1E1E)
        ) {
            // Gets the same state holders that the gestures and the rotate button modify, so it
            // sees the transform the user last set.
            AvatarCropActionBar(
                onDismiss = onDismiss,
                isUploading = isUploading,
                coroutineScope = coroutineScope,
                context = context,
                cropDiameterPx = cropDiameterPx,
                onCropConfirmed = onCropConfirmed,
                isProcessingCrop = isProcessingCrop,
                sourceBitmap = sourceBitmap,
                scale = scale,
                panOffset = panOffset,
                rotationDegrees = rotationDegrees
            )
        }
    }
}
