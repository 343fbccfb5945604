/*
 * Releases the camera executor and the ML Kit barcode scanner when the owning Compose disposable
 * effect leaves composition.
 */
package com.quaderia.pokupki.ui.cards.components

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class CardScannerBarcodeDisposable(
    private val cameraExecutor: ExecutorService,
    private val barcodeScanner: BarcodeScanner,
) : DisposableEffectResult {

    override fun dispose() {
        // shutdown() lets already submitted tasks finish but rejects any new ones.
        this.cameraExecutor.shutdown()
        this.barcodeScanner.close()
    }
}
