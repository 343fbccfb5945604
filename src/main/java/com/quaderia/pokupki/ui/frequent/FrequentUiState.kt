/*
 * Frequent items, a loading flag and an optional list name; the defaults mean empty and idle.
 */
package com.quaderia.pokupki.ui.frequent

import com.quaderia.pokupki.data.model.FrequentItem

data class FrequentUiState(
    val items: List<FrequentItem> = emptyList(),
    val isLoading: Boolean = false,
    val activeListName: String? = null
)
