package com.quaderia.pokupki.ui.profile

import androidx.compose.runtime.MutableState
import com.quaderia.pokupki.ui.auth.AuthViewModel
import java.io.File

internal suspend fun uploadCroppedAvatar(
    viewModel: AuthViewModel,
    croppedFile: File,
    isUploadingAvatar: MutableState<Boolean>,
    pendingCropImagePath: MutableState<String?>
) {
    isUploadingAvatar.value = true
    val success = viewModel.saveAndUploadAvatar(croppedFile.absolutePath)
    isUploadingAvatar.value = false
    // The pending crop path is cleared only on success, so a failed upload leaves it set.
    if (success) pendingCropImagePath.value = null
}
