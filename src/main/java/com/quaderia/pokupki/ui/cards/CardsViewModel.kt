package com.quaderia.pokupki.ui.cards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.repository.LoyaltyCardRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class CardsViewModel(
    private val loyaltyCardRepository: LoyaltyCardRepository
) : ViewModel() {

    private val searchQuery = MutableStateFlow("")
    private val selectedCategory = MutableStateFlow("Все")

    /**
     * A blank query reads every card, any other goes through the repository's search; the category
     * filter ("Все" lets all through) applies to either. Favourites have their own row only while
     * nothing is searched or filtered, so displayCards then leaves them out.
     */
    val uiState: StateFlow<CardsUiState> = combine(
        loyaltyCardRepository.getAllCards(),
        loyaltyCardRepository.getFavoriteCards(),
        searchQuery.flatMapLatest { query ->
            if (query.isBlank()) loyaltyCardRepository.getAllCards() else loyaltyCardRepository.searchCards(query)
        },
        searchQuery,
        selectedCategory
    ) { all, favorites, found, query, category ->
        val filtered = if (category == "Все") found else found.filter { it.category == category }
        val favoritesRowShown = query.isBlank() && category == "Все" && favorites.isNotEmpty()
        CardsUiState(
            allCards = all,
            favoriteCards = favorites,
            filteredCards = filtered,
            displayCards = if (favoritesRowShown) filtered.filterNot { it.isFavorite } else filtered,
            searchQuery = query,
            selectedCategory = category,
            isLoading = false
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = CardsUiState(isLoading = true)
    )

    fun onSearchQueryChange(query: String) {
        searchQuery.value = query
    }

    fun onCategorySelect(category: String) {
        selectedCategory.value = category
    }

    companion object {
        fun provideFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CardsViewModel(PokupkiApp.getInstance().loyaltyCardRepository) as T
            }
        }
    }
}
