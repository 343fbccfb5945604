/*
 * Drives the screen for adding a new shopping item or editing an existing one, keeping every form
 * field in one immutable state flow that the UI observes. Creation starts collectors for the lists
 * and categories, then fills the form either from the stored item or from remembered settings. It
 * records the starting values in separate fields so back navigation can detect edits. Saving first
 * checks the target list for an active item with the same trimmed name. If one exists, the UI can
 * merge into it, force a separate save, or dismiss.
 */
package com.quaderia.pokupki.ui.addedit

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.preferences.SettingsRepository
import com.quaderia.pokupki.data.repository.ShoppingRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class AddEditViewModel(
    private val shoppingRepository: ShoppingRepository,
    private val settingsRepository: SettingsRepository,
    private val photoStorageManager: PhotoStorageManager,
    private val initialItemId: Long = 0L,
    private val initialListId: Long = 0L
) : ViewModel() {

    /**
     * List id 1 is only a placeholder here. The init block replaces it with the item's list or the
     * resolved default once the repository and settings are read.
     */
    private val _uiState = MutableStateFlow(
        AddEditUiState(
            itemId = initialItemId,
            isEditMode = initialItemId > 0,
            listId = if (initialListId > 0L) initialListId else 1L
        )
    )
    val uiState: StateFlow<AddEditUiState> = _uiState.asStateFlow()

    /**
     * Snapshot of the form as first loaded, compared field by field in hasUnsavedChanges. In add
     * mode, name and note stay empty. Quantity, category and list get the defaults resolved from
     * settings.
     */
    private var initialName: String = ""
    private var initialQuantity: Int = 1
    private var initialCategoryId: Long = 1L
    private var initialNote: String = ""
    private var initialPhotoPath: String? = null
    private var initialItemListId: Long = 1L

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, so lists created or deleted elsewhere show up in
            // the picker without reloading.
            launch {
                shoppingRepository.shoppingLists.collect { lists ->
                    _uiState.update { it.copy(availableLists = lists) }
                }
            }
            launch {
                // Keeps the chosen category only if it still exists in the new emission. Otherwise
                // it falls back to the first category, or 1 when the list is empty. For example, a
                // selected id of 7 with categories [2, 5] becomes 2.
                shoppingRepository.categories.collect { cats ->
                    _uiState.update { state ->
                        val defaultCatId = if (cats.any { it.id == state.categoryId }) {
                            state.categoryId
                        } else {
                            cats.firstOrNull()?.id ?: 1L
                        }
                        state.copy(
                            categories = cats,
                            categoryId = defaultCatId
                        )
                    }
                }
            }

            // Both collectors were launched as children, so they keep running while this branch
            // suspends on repository and settings reads.
            if (initialItemId > 0) {
                val item = shoppingRepository.getItemById(initialItemId)
                // An id that no longer resolves leaves the form in edit mode with blank fields and
                // the initial snapshot unchanged.
                if (item != null) {
                    initialName = item.name
                    initialQuantity = item.quantity
                    initialCategoryId = item.categoryId
                    initialNote = item.note
                    initialPhotoPath = item.photoPath
                    initialItemListId = item.listId

                    _uiState.update {
                        it.copy(
                            itemId = item.id,
                            listId = item.listId,
                            isEditMode = true,
                            name = item.name,
                            quantity = item.quantity,
                            categoryId = item.categoryId,
                            note = item.note,
                            photoPath = item.photoPath,
                            initialPhotoPath = item.photoPath,
                            isCompleted = item.isCompleted
                        )
                    }
                }
            } else {
                val settings = settingsRepository.settings.first()
                // A stored category id of 0 or less counts as never set, so the form falls back to
                // 1.
                val initialCatId = if (settings.rememberLastCategory && settings.lastCategoryId > 0) {
                    settings.lastCategoryId
                } else {
                    1L
                }
                val initialQty = if (settings.rememberLastQuantity) settings.lastQuantity else 1

                val actualListId = if (initialListId > 0L) {
                    initialListId
                } else {
                    // A list id passed by navigation wins. Otherwise the active list from settings
                    // is used, and only when that is null is a default list fetched or created.
                    settings.activeListId ?: shoppingRepository.getOrCreateDefaultList().id
                }

                initialName = ""
                initialQuantity = initialQty
                initialCategoryId = initialCatId
                initialNote = ""
                initialPhotoPath = null
                initialItemListId = actualListId

                _uiState.update {
                    it.copy(
                        listId = actualListId,
                        quantity = initialQty,
                        categoryId = initialCatId
                    )
                }
            }
        }
    }

    fun onNameChange(name: String) {
        // The name is cut to 100 characters before any check. An error appears only when a
        // non-blank name is cleared to blank, such as "Milk" to "". Typing spaces into an empty
        // field shows no error.
        val limited = name.take(100)
        _uiState.update {
            it.copy(
                name = limited,
                nameError = if (limited.trim().isEmpty() && it.name.isNotBlank()) "Введите название товара" else null
            )
        }
    }

    fun onSetQuantity(value: Int): Boolean {
        // Values outside 1 to 9999 are rejected without touching state. The caller can use the
        // false result to keep or restore its own input.
        return if (value in 1..9999) {
            _uiState.update { it.copy(quantity = value) }
            true
        } else {
            false
        }
    }

    fun onIncrementQuantity() {
        _uiState.update { it.copy(quantity = (it.quantity + 1).coerceAtMost(9999)) }
    }

    fun onDecrementQuantity() {
        _uiState.update { it.copy(quantity = (it.quantity - 1).coerceAtLeast(1)) }
    }

    fun onCategoryChange(categoryId: Long) {
        _uiState.update { it.copy(categoryId = categoryId) }
    }

    fun onListChange(listId: Long) {
        _uiState.update { it.copy(listId = listId) }
    }

    fun createNewList(list: ShoppingList, onCreated: ((ShoppingList) -> Unit)? = null) {
        viewModelScope.launch {
            // The saved id is looked up again to get the stored row. If that lookup returns null,
            // the passed list with the new id stands in for it.
            val listId = shoppingRepository.saveShoppingList(list)
            val createdList = shoppingRepository.getListById(listId) ?: list.copy(id = listId)
            _uiState.update { it.copy(listId = createdList.id) }
            onCreated?.invoke(createdList)
        }
    }

    fun saveExistingList(list: ShoppingList) {
        viewModelScope.launch {
            shoppingRepository.saveShoppingList(list)
        }
    }

    fun deleteExistingList(list: ShoppingList) {
        viewModelScope.launch {
            shoppingRepository.deleteShoppingList(list.id)
            // Moves the form off a list that no longer exists, so a later save does not target the
            // deleted list's id.
            if (_uiState.value.listId == list.id) {
                val defaultList = shoppingRepository.getOrCreateDefaultList()
                _uiState.update { it.copy(listId = defaultList.id) }
            }
        }
    }

    fun onNoteChange(note: String) {
        // Notes are capped at 300 characters. They are trimmed only when saved.
        _uiState.update { it.copy(note = note.take(300)) }
    }

    // ----- Photo Management -----

    fun openCamera() {
        _uiState.update { it.copy(showCameraCapture = true) }
    }

    fun closeCamera() {
        _uiState.update { it.copy(showCameraCapture = false) }
    }

    fun onPhotoCaptured(path: String) {
        _uiState.update { it.copy(photoPath = path, showCameraCapture = false) }
    }

    fun onGalleryPhotoPicked(uri: Uri) {
        viewModelScope.launch {
            // A null path from the storage manager leaves any existing photo in place.
            val path = photoStorageManager.saveImageFromUri(uri)
            if (path != null) {
                _uiState.update { it.copy(photoPath = path) }
            }
        }
    }

    fun onDeletePhoto() {
        // Only clears the reference; the file itself is not deleted here.
        _uiState.update { it.copy(photoPath = null) }
    }

    fun openFullScreenPhoto(path: String) {
        _uiState.update { it.copy(fullScreenPhotoViewPath = path) }
    }

    fun closeFullScreenPhoto() {
        _uiState.update { it.copy(fullScreenPhotoViewPath = null) }
    }

    // ----- Nav & Back Handlers -----

    fun hasUnsavedChanges(): Boolean {
        val state = _uiState.value
        // In add mode a blank name or note counts as untouched, and so does any photo that is
        // null. Other fields count as changed only when they differ from the defaults loaded in
        // init.
        return if (state.isEditMode) {
            state.name != initialName ||
            state.quantity != initialQuantity ||
            state.categoryId != initialCategoryId ||
            state.note != initialNote ||
            state.photoPath != initialPhotoPath ||
            state.listId != initialItemListId
        } else {
            state.name.isNotBlank() ||
            state.note.isNotBlank() ||
            state.quantity != initialQuantity ||
            state.categoryId != initialCategoryId ||
            state.photoPath != null ||
            state.listId != initialItemListId
        }
    }

    fun onBackClick(onNavigateBack: () -> Unit) {
        if (hasUnsavedChanges()) {
            _uiState.update { it.copy(showDiscardDialog = true) }
        } else {
            onNavigateBack()
        }
    }

    fun dismissDiscardDialog() {
        _uiState.update { it.copy(showDiscardDialog = false) }
    }

    fun confirmDiscard(onNavigateBack: () -> Unit) {
        val currentPath = _uiState.value.photoPath
        // A photo taken or picked during this session is removed on discard. The original photo of
        // an edited item is never deleted here.
        if (currentPath != null && currentPath != initialPhotoPath) {
            viewModelScope.launch {
                photoStorageManager.deletePhoto(currentPath)
            }
        }
        // Navigation is triggered right away, without waiting for the file deletion launched
        // above.
        _uiState.update { it.copy(showDiscardDialog = false) }
        onNavigateBack()
    }

    // ----- Duplicate Handling -----

    fun onSaveClick(onSuccess: (String) -> Unit) {
        val state = _uiState.value
        val trimmedName = state.name.trim()

        if (trimmedName.isEmpty()) {
            _uiState.update { it.copy(nameError = "Введите название товара") }
            return
        }

        viewModelScope.launch {
            // The lookup uses the trimmed name, so "Milk " matches an active "Milk". A match whose
            // id equals the current itemId is the item being edited, not a duplicate.
            val duplicate = shoppingRepository.findActiveItemInList(state.listId, trimmedName)
            if (duplicate != null && duplicate.id != state.itemId) {
                // Duplicate found — display dialog
                _uiState.update { it.copy(duplicateItem = duplicate) }
            } else {
                // No duplicate or editing current item
                saveDirectly(onSuccess)
            }
        }
    }

    fun onMergeDuplicate(onSuccess: (String) -> Unit) {
        val duplicate = _uiState.value.duplicateItem ?: return
        val newQty = _uiState.value.quantity
        val newPhoto = _uiState.value.photoPath

        viewModelScope.launch {
            // Quantities add up; for example, 3 already in the list plus 2 on the form gives 5.
            // The duplicate keeps its own photo when it has one, and both timestamps are reset to
            // now.
            val merged = duplicate.copy(
                quantity = duplicate.quantity + newQty,
                photoPath = duplicate.photoPath ?: newPhoto,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            shoppingRepository.saveItem(merged, recordHistory = true)
            // An edited item goes into the duplicate, so it leaves the list; a photo the merged item
            // took over stays on disk.
            if (_uiState.value.isEditMode) shoppingRepository.getItemById(_uiState.value.itemId)?.let {
                shoppingRepository.deleteItem(if (it.photoPath == merged.photoPath) it.copy(photoPath = null) else it)
            }
            _uiState.update { it.copy(duplicateItem = null) }
            onSuccess("Количество «${duplicate.name}» увеличено до ${merged.quantity} шт.")
        }
    }

    fun onForceSave(onSuccess: (String) -> Unit) {
        // The dialog is closed before saving, and the item is saved as a separate entry even
        // though the name matches.
        _uiState.update { it.copy(duplicateItem = null) }
        viewModelScope.launch {
            saveDirectly(onSuccess)
        }
    }

    fun dismissDuplicateDialog() {
        _uiState.update { it.copy(duplicateItem = null) }
    }

    private suspend fun saveDirectly(onSuccess: (String) -> Unit) {
        // Reads the latest state at the moment of saving, so an itemId of 0 means a new row and a
        // positive id means an update to that row.
        val state = _uiState.value
        val item = ShoppingItem(
            id = state.itemId,
            listId = state.listId,
            categoryId = state.categoryId,
            name = state.name.trim(),
            quantity = state.quantity.coerceAtLeast(1),
            note = state.note.trim(),
            photoPath = state.photoPath,
            isCompleted = state.isCompleted
        )

        shoppingRepository.saveItem(item, recordHistory = true)

        // The category name falls back to an empty string when the id is missing from the loaded
        // categories. The last-used values are stored whether the item was added or edited.
        val catName = state.categories.find { it.id == state.categoryId }?.name ?: ""
        settingsRepository.updateLastUsedValues(state.quantity, state.categoryId, catName)

        val message = if (state.isEditMode) "Изменения сохранены" else "Товар добавлен"
        onSuccess(message)
    }

    fun deleteCurrentItem(onSuccess: (String) -> Unit) {
        val id = _uiState.value.itemId
        // In add mode the id is 0, so nothing is deleted and onSuccess is never called.
        if (id > 0L) {
            viewModelScope.launch {
                shoppingRepository.deleteItemById(id)
                onSuccess("Товар удалён")
            }
        }
    }

    companion object {
        /**
         * A listId of 0 lets the ViewModel choose the list from the item or from settings during
         * init.
         */
        fun provideFactory(itemId: Long, listId: Long = 0L): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Dependencies come from the application singleton. The requested modelClass
                    // is ignored, and the unchecked cast assumes callers only ask for
                    // AddEditViewModel.
                    val app = PokupkiApp.getInstance()
                    return AddEditViewModel(
                        shoppingRepository = app.shoppingRepository,
                        settingsRepository = app.settingsRepository,
                        photoStorageManager = app.photoStorageManager,
                        initialItemId = itemId,
                        initialListId = listId
                    ) as T
                }
            }
        }
    }
}
