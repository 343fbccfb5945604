/*
 * A photo-click callback that writes the tapped photo's path into shared mutable state, where any
 * reader of activePhotoViewPath sees it.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.compose.runtime.MutableState

internal class GroupedPhotoPathHandler internal constructor(
    private val activePhotoViewPath: MutableState<String?>,
) : (String) -> Unit {
  override operator fun invoke(photoPath: String) {
    // Sets only the path; photo viewer visibility is not touched.
    activePhotoViewPath.value = photoPath
  }
}
