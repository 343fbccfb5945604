/*
 * Holds one immutable snapshot of the add or edit card form: the card's fields, photo paths, an
 * optional warning, and loading, saved and error status.
 */
package com.quaderia.pokupki.ui.cards.addedit

import com.quaderia.pokupki.util.DynamicWarning

/**
 * Defaults give cardId 0, no color, no photos, no warning and no error.
 */
data class CardAddEditUiState(
    val cardId: Long = 0,
    val merchantName: String = "",
    val cardNumber: String = "",
    val barcodePayload: String = "",
    val barcodeFormat: String = "EAN_13",
    val category: String = "Супермаркеты",
    val notes: String = "",
    val color: Long? = null,
    val isFavorite: Boolean = false,
    val frontPhotoPath: String? = null,
    val backPhotoPath: String? = null,
    val dynamicWarning: DynamicWarning? = null,
    val isLoading: Boolean = false,
    val isSaved: Boolean = false,
    val errorMessage: String? = null
)
