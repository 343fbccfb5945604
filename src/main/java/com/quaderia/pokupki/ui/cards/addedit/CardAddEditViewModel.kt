/*
 * Backs the add/edit screen for a loyalty card. All form values live in one immutable
 * CardAddEditUiState exposed as a StateFlow, and each UI callback replaces it with an updated
 * copy. A positive cardId loads the stored card at construction, while a new card starts from
 * defaults. Input handlers fill related fields for each other: the card number is mirrored into
 * the barcode payload, a payload can pick a merchant from MerchantCatalog, and DynamicCodeDetector
 * recomputes the warning. saveCard validates the form, updates or inserts through the repository,
 * copies photos into per-card storage, and reports the result through isSaved or errorMessage.
 */
package com.quaderia.pokupki.ui.cards.addedit

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.data.repository.LoyaltyCardRepository
import com.quaderia.pokupki.util.DynamicCodeDetector
import com.quaderia.pokupki.util.MerchantCatalog
import com.quaderia.pokupki.util.MerchantInfo
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CardAddEditViewModel(
    private val cardId: Long,
    private val loyaltyCardRepository: LoyaltyCardRepository,
    private val photoStorageManager: PhotoStorageManager
) : ViewModel() {
    /**
     * The initial state already carries cardId, so saveCard can choose between update and insert
     * even if the load below never fills in the other fields.
     */
    private val _uiState = MutableStateFlow(CardAddEditUiState(cardId = cardId))
    val uiState: StateFlow<CardAddEditUiState> = _uiState.asStateFlow()

    init {
        // Only positive ids count as existing cards. An id of 0 or below keeps the blank default
        // state and later takes the insert path.
        if (cardId > 0) {
            loadExistingCard()
        }
    }

    private fun loadExistingCard() {
        viewModelScope.launch {
            // isLoading is set before the suspending lookup so the screen can show progress while
            // the repository call runs.
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            val card = loyaltyCardRepository.getCardById(cardId)
            if (card != null) {
                // The state is rebuilt from scratch rather than copied, so any edits made before
                // the lookup returned are discarded. Null card number and notes become empty
                // strings, and the dynamic-code warning is recomputed from the stored payload.
                _uiState.value = CardAddEditUiState(
                    cardId = card.id,
                    merchantName = card.merchantName,
                    cardNumber = card.cardNumber ?: "",
                    barcodePayload = card.barcodePayload,
                    barcodeFormat = card.barcodeFormat,
                    category = card.category,
                    notes = card.notes ?: "",
                    color = card.color,
                    isFavorite = card.isFavorite,
                    frontPhotoPath = card.frontPhotoPath,
                    backPhotoPath = card.backPhotoPath,
                    dynamicWarning = DynamicCodeDetector.checkPayload(card.barcodePayload),
                    isLoading = false
                )
            } else {
                // When no card is found, cardId stays in the state, so a later saveCard still goes
                // down the update path with that id.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun onMerchantSelected(merchant: MerchantInfo) {
        // A catalog choice always overrides name, category and color. The merchant's default
        // format is used only while the payload is blank, so the format that came with an existing
        // payload is kept.
        _uiState.value = _uiState.value.copy(
            merchantName = merchant.name,
            category = merchant.category,
            color = merchant.primaryColor,
            barcodeFormat = if (_uiState.value.barcodePayload.isBlank()) merchant.defaultFormat else _uiState.value.barcodeFormat
        )
    }

    fun onMerchantNameChange(name: String) {
        // Typing is matched against the catalog on every change. An unmatched name keeps the
        // previous category and color instead of clearing them.
        val info = MerchantCatalog.findByName(name)
        _uiState.value = _uiState.value.copy(
            merchantName = name,
            category = info?.category ?: _uiState.value.category,
            color = info?.primaryColor ?: _uiState.value.color
        )
    }

    fun onCardNumberChange(number: String) {
        val currentState = _uiState.value
        // The payload follows the number while it is blank or still equal to it. For example, with
        // number "123" and payload "123", typing "1234" updates both fields. Once the payload
        // differs, for instance after a scan, typing changes only the number.
        val shouldUpdatePayload = currentState.barcodePayload.isBlank() || currentState.barcodePayload == currentState.cardNumber
        _uiState.value = currentState.copy(
            cardNumber = number,
            barcodePayload = if (shouldUpdatePayload) number else currentState.barcodePayload
        )
    }

    fun onBarcodePayloadChange(payload: String) {
        val warning = DynamicCodeDetector.checkPayload(payload)
        val currentState = _uiState.value
        // Auto-detection runs only while no merchant name is set, so a name the user typed is
        // never replaced. If detection finds nothing, every merchant field keeps its value.
        val autoMerchant = if (currentState.merchantName.isBlank()) MerchantCatalog.detectMerchant(payload) else null
        
        _uiState.value = currentState.copy(
            barcodePayload = payload,
            merchantName = autoMerchant?.name ?: currentState.merchantName,
            category = autoMerchant?.category ?: currentState.category,
            color = autoMerchant?.primaryColor ?: currentState.color,
            barcodeFormat = autoMerchant?.defaultFormat ?: currentState.barcodeFormat,
            dynamicWarning = warning
        )
    }

    fun onBarcodeScanned(payload: String, format: String) {
        val warning = DynamicCodeDetector.checkPayload(payload)
        val currentState = _uiState.value
        // Detection always runs on a scan, but its results fill only empty fields. Name and
        // category are set only when the merchant name is blank, and color only when color is
        // null. The scanned format always replaces the current one.
        val autoMerchant = MerchantCatalog.detectMerchant(payload)
        
        _uiState.value = currentState.copy(
            barcodePayload = payload,
            barcodeFormat = format,
            cardNumber = if (currentState.cardNumber.isBlank()) payload else currentState.cardNumber,
            merchantName = if (currentState.merchantName.isBlank() && autoMerchant != null) autoMerchant.name else currentState.merchantName,
            category = if (currentState.merchantName.isBlank() && autoMerchant != null) autoMerchant.category else currentState.category,
            color = if (currentState.color == null && autoMerchant != null) autoMerchant.primaryColor else currentState.color,
            dynamicWarning = warning
        )
    }

    fun onBarcodeFormatChange(format: String) {
        _uiState.value = _uiState.value.copy(barcodeFormat = format)
    }

    fun onCategoryChange(category: String) {
        _uiState.value = _uiState.value.copy(category = category)
    }

    fun onColorChange(color: Long?) {
        _uiState.value = _uiState.value.copy(color = color)
    }

    fun onNotesChange(notes: String) {
        _uiState.value = _uiState.value.copy(notes = notes)
    }

    fun onFrontPhotoCaptured(tempPath: String) {
        // The path is stored as given. It is copied into the card's storage folder only when
        // saveCard runs.
        _uiState.value = _uiState.value.copy(frontPhotoPath = tempPath)
    }

    fun onBackPhotoCaptured(tempPath: String) {
        _uiState.value = _uiState.value.copy(backPhotoPath = tempPath)
    }

    fun onGalleryPhotoPicked(uri: Uri, isFront: Boolean) {
        viewModelScope.launch {
            // The gallery image is first copied by PhotoStorageManager. A null result is ignored,
            // which leaves the previous photo in place.
            val savedPath = photoStorageManager.saveImageFromUri(uri)
            if (savedPath != null) {
                if (isFront) {
                    onFrontPhotoCaptured(savedPath)
                } else {
                    onBackPhotoCaptured(savedPath)
                }
            }
        }
    }

    fun onRemoveFrontPhoto() {
        // Only the path in state is cleared here. This method does not touch any stored file.
        _uiState.value = _uiState.value.copy(frontPhotoPath = null)
    }

    fun onRemoveBackPhoto() {
        _uiState.value = _uiState.value.copy(backPhotoPath = null)
    }

    fun saveCard() {
        val currentState = _uiState.value
        
        // Validation
        if (currentState.merchantName.isBlank()) {
            // Validation runs synchronously before any coroutine starts, so a failed check only
            // sets the message and returns.
            _uiState.value = currentState.copy(errorMessage = "Введите название магазина или сети")
            return
        }
        if (currentState.barcodePayload.isBlank()) {
            _uiState.value = currentState.copy(errorMessage = "Отсканируйте или введите номер штрихкода")
            return
        }

        viewModelScope.launch {
            _uiState.value = currentState.copy(isLoading = true, errorMessage = null)
            
            try {
                // The color is kept as a Long in state and narrowed with toInt() when it is
                // written to brandColorSeed.
                val colorLong = currentState.color
                
                if (currentState.cardId > 0) {
                    // Update existing card
                    val existingCard = loyaltyCardRepository.getCardById(currentState.cardId)
                    
                    // Store photos that are not yet in this card's folder
                    var finalFrontPath = currentState.frontPhotoPath
                    var finalBackPath = currentState.backPhotoPath
                    
                    // A path that already contains "/cards/<id>" is treated as stored for this
                    // card and kept. Any other path is copied through saveCardImage and replaced
                    // by the returned path. For example, with cardId 7, ".../cards/7/front.jpg" is
                    // left unchanged.
                    if (finalFrontPath != null && !finalFrontPath.contains(File.separator + "cards" + File.separator + currentState.cardId)) {
                        finalFrontPath = photoStorageManager.saveCardImage(currentState.cardId, true, File(finalFrontPath))
                    }
                    if (finalBackPath != null && !finalBackPath.contains(File.separator + "cards" + File.separator + currentState.cardId)) {
                        finalBackPath = photoStorageManager.saveCardImage(currentState.cardId, false, File(finalBackPath))
                    }

                    // createdAt and lastUsedAt come from the stored row so an edit does not reset
                    // them. If the lookup returns null, createdAt falls back to now.
                    val updatedCard = LoyaltyCard(
                        id = currentState.cardId,
                        merchantName = currentState.merchantName.trim(),
                        barcodeFormat = currentState.barcodeFormat,
                        barcodeValue = currentState.barcodePayload.trim(),
                        cardNumber = currentState.cardNumber.trim().ifEmpty { null },
                        frontImagePath = finalFrontPath,
                        backImagePath = finalBackPath,
                        brandColorSeed = colorLong?.toInt(),
                        notes = currentState.notes.trim().ifEmpty { null },
                        isFavorite = currentState.isFavorite,
                        createdAt = existingCard?.createdAt ?: System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis(),
                        lastUsedAt = existingCard?.lastUsedAt
                    )
                    loyaltyCardRepository.updateCard(updatedCard)
                } else {
                    // Insert new card
                    val newCard = LoyaltyCard(
                        merchantName = currentState.merchantName.trim(),
                        barcodeFormat = currentState.barcodeFormat,
                        barcodeValue = currentState.barcodePayload.trim(),
                        cardNumber = currentState.cardNumber.trim().ifEmpty { null },
                        brandColorSeed = colorLong?.toInt(),
                        notes = currentState.notes.trim().ifEmpty { null },
                        isFavorite = false
                    )
                    // The insert comes first because photo storage is keyed by the new id. Photo
                    // paths are then written in a second update.
                    val newId = loyaltyCardRepository.insertCard(newCard)
                    
                    // Store photos under the new card id
                    var frontRelativePath: String? = null
                    var backRelativePath: String? = null
                    
                    if (currentState.frontPhotoPath != null) {
                        frontRelativePath = photoStorageManager.saveCardImage(newId, true, File(currentState.frontPhotoPath))
                    }
                    if (currentState.backPhotoPath != null) {
                        backRelativePath = photoStorageManager.saveCardImage(newId, false, File(currentState.backPhotoPath))
                    }
                    
                    // The extra update runs only if at least one photo path came back from
                    // storage.
                    if (frontRelativePath != null || backRelativePath != null) {
                        val updatedWithPhotos = newCard.copy(
                            id = newId,
                            frontImagePath = frontRelativePath,
                            backImagePath = backRelativePath
                        )
                        loyaltyCardRepository.updateCard(updatedWithPhotos)
                    }
                }
                
                // Copies the latest state rather than the snapshot. isSaved tells observers that
                // the save finished.
                _uiState.value = _uiState.value.copy(isLoading = false, isSaved = true)
            } catch (e: Exception) {
                // Any exception from the repository or photo storage becomes the error text. If it
                // is thrown after insertCard, the new card is already stored without its photos.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Ошибка сохранения: ${e.localizedMessage}"
                )
            }
        }
    }

    fun clearError() {
        // Lets the screen clear a shown message so the same error is not presented again.
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    companion object {
        /**
         * The factory takes the repository and photo manager from the PokupkiApp instance. The
         * unchecked cast assumes the requested class is this view model.
         */
        fun provideFactory(cardId: Long): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val app = PokupkiApp.getInstance()
                    return CardAddEditViewModel(cardId, app.loyaltyCardRepository, app.photoStorageManager) as T
                }
            }
        }
    }
}
