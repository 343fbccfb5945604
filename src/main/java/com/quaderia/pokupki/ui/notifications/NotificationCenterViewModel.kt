/*
 * Holds the notification center's state. The repository's local flow feeds the list, while server
 * events and explicit calls trigger refreshes. Every server call goes through launchCall, which
 * turns its AuthApiResult into an optional error message. All coroutines run in viewModelScope on
 * the injected dispatcher, so they end when the view model is cleared.
 */
package com.quaderia.pokupki.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.local.NotificationEntity
import com.quaderia.pokupki.data.repository.NotificationRepository
import com.quaderia.pokupki.data.sync.AuthApiResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class NotificationCenterUiState(
    val notifications: List<NotificationEntity> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Computed on each read from the list, so it cannot drift from it. For example, three rows
     * with one read give 2.
     */
    val unreadCount: Int get() = notifications.count { !it.isRead }
}

/**
 * ViewModel — центр уведомлений: список из локального кеша, обновляемый с сервера, отметка
 * прочитанным одного и всех.
 */
class NotificationCenterViewModel(
    private val notificationRepository: NotificationRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel() {

    private val _uiState = MutableStateFlow(NotificationCenterUiState())
    val uiState: StateFlow<NotificationCenterUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) {
            notificationRepository.getNotifications().collect { list ->
                _uiState.update { it.copy(notifications = list) }
            }
        }
        viewModelScope.launch(dispatcher) {
            // Новое уведомление с сервера — перечитываем список
            notificationRepository.getNotificationEvents().collect { refresh() }
        }
        // Runs after both collectors are launched, and this first refresh is the only one that
        // raises isLoading.
        refresh(showLoading = true)
    }

    /** The list itself arrives through the local cache; only the error is taken from here. */
    fun refresh(showLoading: Boolean = false) = launchCall(showLoading) { notificationRepository.refreshNotifications() }

    /** The row is marked read locally at once, before the server answers. */
    fun markAsRead(notification: NotificationEntity) {
        // An already-read notification makes no request, so tapping a read card only navigates.
        if (!notification.isRead) launchCall { notificationRepository.markAsRead(notification.id) }
    }

    fun markAllAsRead() = launchCall { notificationRepository.markAllAsRead() }

    fun clearError() { _uiState.update { it.copy(errorMessage = null) } }

    private fun launchCall(showLoading: Boolean = false, call: suspend () -> AuthApiResult<*>) {
        viewModelScope.launch(dispatcher) {
            if (showLoading) _uiState.update { it.copy(isLoading = true) }
            val error = when (val result = call()) {
                is AuthApiResult.Success -> null
                is AuthApiResult.Error -> result.message
                is AuthApiResult.NetworkError -> "Ошибка сети"
            }
            // A success leaves an earlier error in place, because null falls back to it; only
            // clearError removes a message. isLoading is reset after every call, whether or not it
            // was raised.
            _uiState.update { it.copy(isLoading = false, errorMessage = error ?: it.errorMessage) }
        }
    }

    companion object {
        /**
         * Any requested class gets a NotificationCenterViewModel built from the application's
         * repository, using the default Main dispatcher.
         */
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                NotificationCenterViewModel(PokupkiApp.getInstance().notificationRepository) as T
        }
    }
}
