/*
 * Cleanup result for a disposable effect: on dispose it unbinds all use cases from the provider
 * the state holds at that moment, and does nothing while it is null.
 */
package com.quaderia.pokupki.ui.components

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CameraProviderDisposable(
    private val cameraProviderState: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        cameraProviderState.value?.unbindAll()
    }
}
