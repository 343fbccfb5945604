/*
 * Holds one immutable snapshot of the card list screen: four card lists, the search text, the
 * chosen category, the category choices and a loading flag.
 */
package com.quaderia.pokupki.ui.cards

import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.util.MerchantCatalog

/**
 * Defaults describe an empty screen that is not loading.
 */
data class CardsUiState(
    val allCards: List<LoyaltyCard> = emptyList(),
    val favoriteCards: List<LoyaltyCard> = emptyList(),
    val filteredCards: List<LoyaltyCard> = emptyList(),
    val displayCards: List<LoyaltyCard> = emptyList(),
    val searchQuery: String = "",
    val selectedCategory: String = "Все",
    val categories: List<String> = MerchantCatalog.categories,
    val isLoading: Boolean = false
)
