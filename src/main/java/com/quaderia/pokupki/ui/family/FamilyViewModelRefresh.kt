/*
 * Refreshes the family from the repository, then reloads friends, and puts the result into the UI
 * state's loading flag and error message. The flag is set first only when showLoading is true, and
 * it is cleared after success or any failure except cancellation.
 */
package com.quaderia.pokupki.ui.family

import android.util.Log

import com.quaderia.pokupki.data.sync.AuthApiResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

suspend fun FamilyViewModel.refreshFamilyState(showLoading: Boolean) {
    try {
        if (showLoading) {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        }
        val result = familyRepository.refreshFamily()
        loadFriends()
        _uiState.update {
            // For example, an Error with code HTTP_404 leaves errorMessage null, while a
            // NetworkError shows the fixed network text.
            it.copy(
                isLoading = false,
                // A missing family is not reported as an error
                errorMessage = when (result) {
                    is AuthApiResult.Error -> if (result.code == "EMPTY_DATA" || result.code == "HTTP_404" || result.code == "NOT_FOUND") null else result.message
                    is AuthApiResult.NetworkError -> "Ошибка сети"
                    else -> null
                }
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing a load error.
        throw e
    } catch (e: Exception) {
        Log.e("FamilyViewModel", "Error refreshing family", e)
        _uiState.update { it.copy(isLoading = false, errorMessage = "Ошибка загрузки семьи") }
    }
}
