package com.quaderia.pokupki.ui.profile

import android.net.Uri
import com.quaderia.pokupki.PokupkiApp

// Copies the picked image into app storage and hands the saved path on for cropping.
suspend fun savePickedPhoto(uri: Uri, onHasPhotoPath: (String) -> Unit) {
    val app = PokupkiApp.getInstance()
    val savedPath = app.photoStorageManager.saveImageFromUri(uri)
    // On a null path the callback is not called, keeping any earlier value.
    if (savedPath != null) {
        onHasPhotoPath(savedPath)
    }
}
