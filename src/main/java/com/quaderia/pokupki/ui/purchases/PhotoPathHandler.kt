/*
 * Callback that stores a tapped photo path in the shared mutable state, replacing any path set
 * before.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.compose.runtime.MutableState

internal class PhotoPathHandler internal constructor(
    private val activePhotoViewPath: MutableState<String?>,
) : (String) -> Unit {
  override operator fun invoke(photoPath: String) {
    activePhotoViewPath.value = photoPath
  }
}
