package com.quaderia.pokupki.ui.cards.components

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.Continuation

// Resumes the waiting coroutine with the camera provider once the future completes.
internal class ScannerCameraProviderResumer(
    private val continuation: Continuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        // get() throws if the future failed or was cancelled; the waiting coroutine then resumes
        // with that exception.
        continuation.resumeWith(runCatching { future.get() })
    }
}
