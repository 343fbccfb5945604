package com.quaderia.pokupki.ui.profile

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quaderia.pokupki.PokupkiApp

// Copies the picked image into app storage and hands the saved path on for cropping.
suspend fun savePickedPhoto(uri: Uri, pendingCropImagePath: MutableState<String>) {
    val app = PokupkiApp.getInstance()
    val savedPath = app.photoStorageManager.saveImageFromUri(uri)
    // On a null path the pending state is left untouched, keeping any earlier value.
    if (savedPath != null) {
        pendingCropImagePath.value = savedPath
    }
}
