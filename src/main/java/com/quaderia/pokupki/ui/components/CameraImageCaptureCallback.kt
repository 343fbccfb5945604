/*
 * Handles the result of a CameraX still capture written to a temporary file. On success it
 * launches a coroutine in the given scope that moves the file into private storage through
 * PhotoStorageManager, then clears the shared capturing flag and reports the stored path, or calls
 * onClose when no path comes back. On error it clears the flag and deletes the temporary file.
 */
package com.quaderia.pokupki.ui.components

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

import com.quaderia.pokupki.data.local.PhotoStorageManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CameraImageCaptureCallback(
    private val coroutineScope: CoroutineScope,
    private val photoStorageManager: PhotoStorageManager,
    private val tempFile: File,
    private val onPhotoCaptured: (String) -> Unit,
    private val onClose: () -> Unit,
    private val isCapturing: MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        coroutineScope.launch {
            val privatePath = photoStorageManager.saveImageToPrivateStorage(tempFile)
            // The flag is cleared before either branch, so it resets whether or not the storage
            // step succeeds.
            isCapturing.value = false
            if (privatePath != null) {
                onPhotoCaptured(privatePath)
            } else {
                onClose()
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        exception.printStackTrace()
        isCapturing.value = false
        tempFile.delete()
    }
}
