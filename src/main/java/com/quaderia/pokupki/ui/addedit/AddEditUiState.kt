/*
 * Holds everything the add/edit item screen shows as one immutable value. Its defaults describe
 * adding a new item rather than editing one: itemId 0, quantity 1, and no errors, dialogs or
 * photo.
 */
package com.quaderia.pokupki.ui.addedit

import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList

data class AddEditUiState(
    val itemId: Long = 0L,
    val listId: Long = 1L,
    val isEditMode: Boolean = false,
    val name: String = "",
    val quantity: Int = 1,
    val categoryId: Long = 1L,
    val note: String = "",
    val photoPath: String? = null,
    val initialPhotoPath: String? = null,
    val isCompleted: Boolean = false,
    val nameError: String? = null,
    val isLoading: Boolean = false,
    val isSaved: Boolean = false,
    val duplicateItem: ShoppingItem? = null,
    val showDiscardDialog: Boolean = false,
    val showCameraCapture: Boolean = false,
    val fullScreenPhotoViewPath: String? = null,
    val availableLists: List<ShoppingList> = emptyList(),
    val categories: List<Category> = emptyList(),
) {
    /**
     * The name is trimmed first, so "  milk " counts as 4 characters. A name made only of spaces,
     * or longer than 100 characters after trimming, disables saving.
     */
    val isSaveEnabled: Boolean
        get() = name.trim().isNotBlank() && name.trim().length <= 100
}
