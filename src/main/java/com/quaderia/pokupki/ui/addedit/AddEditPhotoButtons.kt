/*
 * Draws a left-aligned row of two 36 dp icon buttons that only pass taps to the view model: one
 * opens the camera and one deletes the photo. The row holds no state of its own, so what each tap
 * does is decided by AddEditViewModel.
 */
package com.quaderia.pokupki.ui.addedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AddEditPhotoButtons(viewModel: AddEditViewModel) {
    Row(
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    )
    {
        // The lambda defers openCamera until a tap, so composing or recomposing the row never
        // starts the camera.
        IconButton(onClick = { viewModel.openCamera() }, Modifier.size(36.dp)) { Icon(Icons.Default.PhotoCamera, contentDescription = "Сфотографировать") }
        Spacer(Modifier.width(4.dp))
        // The delete button stays enabled even when there may be no photo.
        IconButton(onClick = { viewModel.onDeletePhoto() }, Modifier.size(36.dp)) { Icon(Icons.Default.Delete, contentDescription = "Удалить фото") }
    }
}
