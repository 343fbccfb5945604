/*
 * Loads one loyalty card by id into a state flow that the detail screen observes, and applies
 * favorite, last-used and delete actions through the repository. Each action reads the card from
 * the current state and does nothing if none is loaded. Otherwise it calls the repository in
 * viewModelScope and then writes a local copy of the change into the state. loadCard runs on init
 * and may be rerun; it replaces the whole state.
 */
package com.quaderia.pokupki.ui.cards.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.repository.LoyaltyCardRepository
import com.quaderia.pokupki.util.DynamicCodeDetector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CardDetailViewModel(
    private val cardId: Long,
    private val loyaltyCardRepository: LoyaltyCardRepository
) : ViewModel() {

    /**
     * Starts with isLoading true and no card until the first loadCard coroutine finishes.
     */
    private val _uiState = MutableStateFlow(CardDetailUiState())
    val uiState = _uiState.asStateFlow()

    init {
        loadCard()
    }

    /**
     * Also run by the detail screen each time it is shown again, so an edit made meanwhile is read
     * back.
     */
    fun loadCard() {
        viewModelScope.launch {
            val card = loyaltyCardRepository.getCardById(cardId)
            if (card != null) {
                // Rechecked on every load, so an edited payload gets a fresh warning or none.
                val warning = DynamicCodeDetector.checkPayload(card.barcodePayload)
                _uiState.value = CardDetailUiState(
                    card = card,
                    isLoading = false,
                    dynamicWarning = warning
                )
            } else {
                // A missing card gives a non-loading state with a null card, so later actions
                // return early.
                _uiState.value = CardDetailUiState(isLoading = false)
            }
        }
    }

    fun toggleFavorite() {
        val currentCard = _uiState.value.card ?: return
        viewModelScope.launch {
            val newState = !currentCard.isFavorite
            loyaltyCardRepository.setFavorite(currentCard.id, newState)
            // State changes only after setFavorite returns, so the screen shows the flag once it
            // is stored.
            _uiState.value = _uiState.value.copy(card = currentCard.copy(isFavorite = newState))
        }
    }

    fun markUsed() {
        val currentCard = _uiState.value.card ?: return
        viewModelScope.launch {
            loyaltyCardRepository.updateLastUsed(currentCard.id)
            // The device clock is used locally so the screen need not reload after the update.
            _uiState.value = _uiState.value.copy(
                card = currentCard.copy(lastUsedAt = System.currentTimeMillis())
            )
        }
    }

    fun deleteCard() {
        val currentCard = _uiState.value.card ?: return
        viewModelScope.launch {
            loyaltyCardRepository.deleteCard(currentCard.id)
            // The card stays in state; only the flag changes once the repository delete completes.
            _uiState.value = _uiState.value.copy(isDeleted = true)
        }
    }

    companion object {
        /**
         * Ignores modelClass and always builds CardDetailViewModel, hence the unchecked cast.
         */
        fun provideFactory(cardId: Long): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val app = PokupkiApp.getInstance()
                return CardDetailViewModel(
                    cardId = cardId,
                    loyaltyCardRepository = app.loyaltyCardRepository
                ) as T
            }
        }
    }
}
