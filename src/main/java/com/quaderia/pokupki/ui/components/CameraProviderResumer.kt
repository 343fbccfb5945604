package com.quaderia.pokupki.ui.components

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

import kotlin.coroutines.Continuation

// Resumes the waiting coroutine once the camera provider future has completed.
internal class CameraProviderResumer(
    private val continuation: Continuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // This runs only after the future has completed, so get() returns at once instead of
        // blocking.
        continuation.resumeWith(runCatching { future.get() })
    }
}
