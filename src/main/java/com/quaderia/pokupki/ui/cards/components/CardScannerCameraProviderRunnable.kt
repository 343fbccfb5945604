package com.quaderia.pokupki.ui.cards.components

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.Continuation

// Resumes the waiting coroutine with the camera provider once the future completes.
internal class CardScannerCameraProviderRunnable(
    continuation: Continuation<ProcessCameraProvider>,
    future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    private val continuation: Continuation<ProcessCameraProvider> = continuation
    private val future: ListenableFuture<ProcessCameraProvider> = future

    override fun run() {
        // get() throws if the future failed or was cancelled; the waiting coroutine then resumes
        // with that exception.
        this.continuation.resumeWith(runCatching { this.future.get() })
    }
}
