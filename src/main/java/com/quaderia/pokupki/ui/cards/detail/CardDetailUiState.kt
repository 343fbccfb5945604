/*
 * Screen state for one loyalty card: loading flag, the card, its dynamic-code warning and deletion
 * flag.
 */
package com.quaderia.pokupki.ui.cards.detail

import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.util.DynamicWarning

data class CardDetailUiState(
    val card: LoyaltyCard? = null,
    val isLoading: Boolean = true,
    val dynamicWarning: DynamicWarning? = null,
    val isDeleted: Boolean = false
)
