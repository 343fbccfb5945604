/*
 * Creates the purchases view model from repositories and services held by the application
 * instance, whatever class is requested.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.quaderia.pokupki.PokupkiApp

class PurchasesViewModelFactory : ViewModelProvider.Factory {
    /**
     * The result is cast without checking modelClass, so it fits only requests for this view model
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val app = PokupkiApp.getInstance()
        return PurchasesViewModel(
            app.shoppingRepository,
            app.settingsRepository,
            app.sharedListRepository,
            app.friendRepository,
            app.familyRepository,
            app.authTokenStorage,
            app.syncEngine
        ) as T
    }
}
