/*
 * Turns the crop editor's shared state (source bitmap, zoom, pan and rotation) into a 512-pixel
 * square JPEG in the app cache and passes the file to a callback, alongside a cancel button. The
 * confirm handler captures the bitmap, raises a processing flag that disables both buttons and
 * swaps the confirm label for a spinner, then renders on the Default dispatcher and writes on the
 * IO dispatcher. A finally block clears the flag whether the write succeeds or fails. The caller
 * owns every state holder and must keep them matched to what the editor shows.
 */
package com.quaderia.pokupki.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.createBitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the bitmap is read at tap time; scale, pan and rotation are read later, when the background
 * block runs.
 */
@Composable
internal fun AvatarCropActionBar(
    onDismiss: () -> Unit,
    isUploading: Boolean,
    coroutineScope: CoroutineScope,
    context: Context,
    cropDiameterPx: Float,
    onCropConfirmed: (File) -> Unit,
    isProcessingCrop: MutableState<Boolean>,
    sourceBitmap: MutableState<Bitmap?>,
    scale: MutableFloatState,
    panOffset: MutableState<Offset>,
    rotationDegrees: MutableIntState,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = onDismiss,
            enabled = !isUploading && !isProcessingCrop.value,
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White,
                ),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.4f)),
        ) {
            Text("Отмена", fontWeight = FontWeight.Medium)
        }
        Button(
            onClick = {
                val bitmap = sourceBitmap.value ?: return@Button
                isProcessingCrop.value = true
                coroutineScope.launch {
                    try {
                        // The output is always a 512 by 512 square, whatever the source size.
                        val outputSize = 512
                        
                        val finalBitmap = withContext(Dispatchers.Default) {
                            // Example: a 2000x1500 bitmap at scale 2 gives minDimension 1500,
                            // cropSize 750 and appliedScale 512/750, about 0.683.
                            val minDimension = min(bitmap.width, bitmap.height)
                            
                            // Side of the square source region visible at the current zoom
                            val cropSize = (minDimension / scale.floatValue).toInt()
                            val appliedScale = outputSize.toFloat() / cropSize.toFloat()
                            
                            // Pan is negated and divided by screen density, with density floored
                            // at 1. Example: a pan of 90 px at density 3 gives dx = -30.
                            val dx = -panOffset.value.x / (context.resources.displayMetrics.density.coerceAtLeast(1f))
                            val dy = -panOffset.value.y / (context.resources.displayMetrics.density.coerceAtLeast(1f))
                            
                            // The centred cropSize square is shifted by pan divided by
                            // appliedScale. With the numbers above, left = 625 + 30/0.683 ≈ 668.
                            // The rect is not clamped, so panning past an edge leaves part of the
                            // output unpainted.
                            val source = Rect(
                                ((bitmap.width - cropSize) / 2f - dx / appliedScale).toInt(),
                                ((bitmap.height - cropSize) / 2f - dy / appliedScale).toInt(),
                                ((bitmap.width + cropSize) / 2f - dx / appliedScale).toInt(),
                                ((bitmap.height + cropSize) / 2f - dy / appliedScale).toInt()
                            )
                            
                            val mutableBitmap = createBitmap(outputSize, outputSize)
                            val canvas = Canvas(mutableBitmap)
                            
                            // Move the crop region to the origin, rotate it, then fit and center it in the output
                            val matrix = Matrix()
                            // The whole bitmap is drawn through this matrix. Only the source
                            // region lands inside the 512-pixel canvas, and the canvas bounds clip
                            // the rest.
                            matrix.postTranslate(-source.left.toFloat(), -source.top.toFloat())
                            // Rotates about the region's centre, so the square region stays where
                            // the corner translation put it.
                            matrix.postRotate(rotationDegrees.intValue.toFloat(), source.width() / 2f, source.height() / 2f)
                            // For the square source, swapping width and height changes nothing
                            // beyond toInt rounding. Angles other than exactly 90 or 270 are
                            // treated as unswapped.
                            val rotatedWidth = if (rotationDegrees.intValue == 90 || rotationDegrees.intValue == 270) source.height() else source.width()
                            val rotatedHeight = if (rotationDegrees.intValue == 90 || rotationDegrees.intValue == 270) source.width() else source.height()
                            val scaleX = outputSize.toFloat() / rotatedWidth.toFloat()
                            val scaleY = outputSize.toFloat() / rotatedHeight.toFloat()
                            
                            // Taking the smaller factor keeps the aspect ratio. For a 750-pixel
                            // region both factors are 512/750.
                            val finalActualScale = minOf(scaleX, scaleY)
                            matrix.postScale(finalActualScale, finalActualScale)
                            // This centring offset is zero when the scaled region exactly fills
                            // the output, and it absorbs rounding differences otherwise.
                            matrix.postTranslate(
                                (outputSize - rotatedWidth * finalActualScale) / 2f,
                                (outputSize - rotatedHeight * finalActualScale) / 2f
                            )
                            
                            // Bitmap filtering smooths the resampling when the region is scaled
                            // down or up.
                            val paint = Paint().apply {
                                isAntiAlias = true
                                isFilterBitmap = true
                                isDither = true
                            }
                            
                            canvas.drawBitmap(bitmap, matrix, paint)
                            mutableBitmap
                        }

                        // The millisecond timestamp gives each confirm its own cache file. Nothing
                        // here deletes earlier files.
                        val outputFile = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
                        // The image is compressed as JPEG at quality 85 on the IO dispatcher, and
                        // use closes the stream even if compression throws.
                        withContext(Dispatchers.IO) {
                            FileOutputStream(outputFile).use { out ->
                                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            }
                        }
                        // The callback runs only after the write finishes. It is skipped when an
                        // IOException is caught.
                        onCropConfirmed(outputFile)
                    } catch (e: IOException) {
                        // The cache file could not be written; the dialog stays for another try.
                        Log.e("AvatarCropDialog", "Failed to write the cropped avatar", e)
                    } finally {
                        // The flag resets on success, on an IOException, and also on uncaught
                        // exceptions or cancellation, so the buttons re-enable.
                        isProcessingCrop.value = false
                    }
                }
            },
            enabled = !isUploading && !isProcessingCrop.value && sourceBitmap.value != null,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            shape = CircleShape,
        ) {
            // The spinner shows while either the caller's upload or the local crop is in progress.
            if (isUploading || isProcessingCrop.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Загрузка...")
                }
            } else {
                Text("Готово", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
