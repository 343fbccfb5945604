/*
 * Uploads a cropped avatar through the view model. It raises the saving flag around the suspending
 * call and clears the photo path only after a successful upload.
 */
package com.quaderia.pokupki.ui.profile

import com.quaderia.pokupki.ui.auth.AuthViewModel
import java.io.File

internal suspend fun uploadCroppedAvatar(
    viewModel: AuthViewModel,
    croppedFile: File,
    isCropSaving: (Boolean) -> Unit,
    clearPhotoPath: () -> Unit
) {
    isCropSaving(true)
    val success = viewModel.saveAndUploadAvatar(croppedFile.absolutePath)
    isCropSaving(false)
    if (success) clearPhotoPath()
}
