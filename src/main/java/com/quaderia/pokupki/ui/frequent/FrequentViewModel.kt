/*
 * Feeds the frequent-items screen by merging frequent items, settings and shopping lists into one
 * cached state flow, and runs add, remove and restore actions on the repository in viewModelScope,
 * reporting back through callbacks once the repository call returns. Adding picks the target list
 * from the active list id in settings and falls back to the repository's default list, created if
 * needed.
 */
package com.quaderia.pokupki.ui.frequent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.data.preferences.SettingsRepository
import com.quaderia.pokupki.data.repository.ShoppingRepository
import com.quaderia.pokupki.util.DateUtils
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FrequentViewModel(
    private val shoppingRepository: ShoppingRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /** Frequent items combined with the display name of the active shopping list
     *  (or the first list when no active one matches) in one flow. */
    val uiState: StateFlow<FrequentUiState> = combine(
        shoppingRepository.frequentItems,
        settingsRepository.settings,
        shoppingRepository.shoppingLists
    ) { items, settings, lists ->
        val targetList = lists.find { it.id == settings.activeListId }
            ?: lists.firstOrNull()
        // combine emits only after all three sources have emitted once, and every combined state
        // has isLoading false.
        FrequentUiState(
            items = items,
            isLoading = false,
            activeListName = targetList?.let {
                // formatListDisplay returns a pair; only its first part is used as the list name.
                DateUtils.formatListDisplay(it).first
            }
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = FrequentUiState(isLoading = true) // ONLY initial state has spinner
    )

    /**
     * Removal passes only normalizedName, while restore takes the whole item, so callers keep the
     * item from onRemoved to undo.
     */
    fun removeFrequentItem(item: FrequentItem, onRemoved: (FrequentItem) -> Unit) {
        viewModelScope.launch {
            shoppingRepository.removeFrequentItem(item.normalizedName)
            // Runs after the repository call finishes, on the main thread that viewModelScope
            // uses.
            onRemoved(item)
        }
    }

    fun restoreFrequentItem(item: FrequentItem) {
        viewModelScope.launch {
            shoppingRepository.restoreFrequentItem(item)
        }
    }

    fun addFrequentItem(item: FrequentItem, onComplete: (itemDisplayName: String, listDisplayString: String?) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            // The active id is not checked against existing lists here, so getListById may return
            // null and the callback then gets a null list display.
            val targetListId = settings.activeListId ?: shoppingRepository.getOrCreateDefaultList().id
            // Get list display before the add
            val list = shoppingRepository.getListById(targetListId)
            val listDisplay = list?.let { DateUtils.formatListDisplay(it).first }
            shoppingRepository.addFrequentItem(item, targetListId)
            onComplete(item.displayName, listDisplay)
        }
    }

    fun addAllFrequentItems(onComplete: (listDisplayString: String?) -> Unit) {
        // Read current items from uiState
        val items = uiState.value.items
        // Items come from the cached state, so before the flow has emitted they are the initial
        // state's items; when empty, onComplete is never called.
        if (items.isEmpty()) return
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            val targetListId = settings.activeListId ?: shoppingRepository.getOrCreateDefaultList().id
            val list = shoppingRepository.getListById(targetListId)
            val listDisplay = list?.let { DateUtils.formatListDisplay(it).first }
            shoppingRepository.addAllFrequentItems(items, targetListId)
            onComplete(listDisplay)
        }
    }

    companion object {
        fun provideFactory(): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val app = PokupkiApp.getInstance()
                    // modelClass is ignored; every request gets a FrequentViewModel built from the
                    // app singleton's repositories.
                    return FrequentViewModel(app.shoppingRepository, app.settingsRepository) as T
                }
            }
        }
    }
}
