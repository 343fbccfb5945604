/*
 * Drives a people-search screen: each query edit is trimmed, stripped of one leading "@",
 * debounced by 400 ms and sent to authRepository.searchUsers, and results, loading and error flags
 * all live in one PeopleSearchUiState flow. Friendship relationships come from the optional friend
 * repository at start, after each successful search and on every friend event. Sending or
 * accepting a friend request patches that relationship snapshot in place instead of reloading it.
 * When no friend repository is supplied, every friend-related call returns at once, leaving a
 * search-only model. All coroutines run in viewModelScope on the given dispatcher, Main by
 * default.
 */
package com.quaderia.pokupki.ui.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.repository.AuthRepository
import com.quaderia.pokupki.data.repository.FriendRepository
import com.quaderia.pokupki.data.sync.AuthApiResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel — управляет поиском людей и отправкой заявок в друзья.
 *
 * Поиск дебаунсится на 400мс — запрос к серверу только после паузы в наборе.
 * Минимальная длина запроса: 2 символа.
 */
class PeopleSearchViewModel(
    private val authRepository: AuthRepository,
    private val friendRepository: FriendRepository? = null,
    currentUserId: String = "",
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel() {

    /**
     * The state is seeded with currentUserId. Every change goes through update, so coroutines
     * running side by side apply their copy changes without overwriting each other.
     */
    private val _uiState = MutableStateFlow(PeopleSearchUiState(currentUserId = currentUserId))
    val uiState: StateFlow<PeopleSearchUiState> = _uiState.asStateFlow()

    /** Constructor without a friend repository. */
    constructor(
        authRepository: AuthRepository,
        dispatcher: CoroutineDispatcher
    ) : this(authRepository, null, "", dispatcher)

    /**
     * Holds only the latest debounced search. It is replaced on each query change and cancelled by
     * clearQuery, so at most one search is pending at a time.
     */
    private var searchJob: Job? = null

    /**
     * Both calls return immediately when friendRepository is null, which is the case for the
     * secondary constructor.
     */
    init {
        loadRelationships()
        observeRealtimeEvents()
    }

    private fun observeRealtimeEvents() {
        val repository = friendRepository ?: return
        viewModelScope.launch(dispatcher) {
            // Each event triggers a full reload and its payload is ignored. Collection lasts until
            // viewModelScope is cancelled with the ViewModel.
            repository.getFriendEvents().collect {
                // Обновляем статусы, когда пришло событие о друзьях
                loadRelationships()
            }
        }
    }

    fun loadRelationships() {
        val repository = friendRepository ?: return
        viewModelScope.launch(dispatcher) {
            val result = repository.getRelationships()
            // On failure the previous relationships stay as they were, and nothing is reported to
            // the UI.
            if (result is AuthApiResult.Success) {
                _uiState.update { it.copy(relationships = result.data) }
            }
        }
    }

    /**
     * Дебаунс 400мс — ждём паузу в наборе, потом делаем запрос.
     */
    fun onQueryChanged(newQuery: String) {
        // The raw text, including spaces and "@", is stored for display. Any shown error is
        // cleared on every keystroke.
        _uiState.update { it.copy(query = newQuery, errorMessage = null) }

        searchJob?.cancel() // отменяем предыдущий ожидающий запрос

        // For example, "  @ab " becomes "ab" (length 2) and is searched. "@a" becomes "a" (length
        // 1), so results are reset and no request is sent.
        val cleanQuery = newQuery.trim().removePrefix("@")
        if (cleanQuery.length < 2) {
            // hasSearched is set to false so the screen shows its initial state rather than an
            // empty-result state. The earlier cancel has already stopped any pending search.
            _uiState.update { it.copy(results = emptyList(), isLoading = false, hasSearched = false) }
            return
        }

        searchJob = viewModelScope.launch(dispatcher) {
            // A new keystroke within 400 ms cancels this coroutine here. No loading flag appears
            // and no request is made for intermediate text.
            delay(400) // дебаунс: ждём 400мс паузы
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.searchUsers(cleanQuery)) {
                is AuthApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            results = result.data,
                            errorMessage = null,
                            hasSearched = true
                        )
                    }
                    // Results are shown first. Friendship statuses for them arrive in a separate
                    // coroutine afterwards.
                    loadRelationships() // подгружаем статусы дружбы в фоне
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message,
                            hasSearched = true
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "Ошибка подключения к сети. Проверьте интернет-соединение.",
                            hasSearched = true
                        )
                    }
                }
            }
        }
    }

    fun sendFriendRequest(targetUserId: String) {
        val repository = friendRepository ?: return
        viewModelScope.launch(dispatcher) {
            // The target is marked busy for the duration of the call. Every branch below removes
            // it again, so the marker does not stay after success or failure.
            _uiState.update { it.copy(actionInProgressUserIds = it.actionInProgressUserIds + targetUserId) }
            when (val result = repository.sendFriendRequest(targetUserId)) {
                is AuthApiResult.Success -> {
                    // Если статус ACCEPTED — сразу добавляем в друзья, иначе — в исходящие заявки
                    _uiState.update { 
                        it.copy(
                            relationships = if (result.data.status == "ACCEPTED") {
                                it.relationships.copy(
                                    friendUserIds = it.relationships.friendUserIds + targetUserId,
                                    outgoingPendingUserIds = it.relationships.outgoingPendingUserIds - targetUserId,
                                    incomingPendingUserIds = it.relationships.incomingPendingUserIds - targetUserId
                                )
                            } else {
                                it.relationships.copy(
                                    outgoingPendingUserIds = it.relationships.outgoingPendingUserIds + (targetUserId to result.data.id)
                                )
                            },
                            actionInProgressUserIds = it.actionInProgressUserIds - targetUserId
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    // Failures leave relationships unchanged and only surface a message.
                    _uiState.update { it.copy(errorMessage = result.message, actionInProgressUserIds = it.actionInProgressUserIds - targetUserId) }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update { it.copy(errorMessage = "Ошибка сети", actionInProgressUserIds = it.actionInProgressUserIds - targetUserId) }
                }
            }
        }
    }

    fun acceptFriendRequest(requestId: String, senderUserId: String) {
        val repository = friendRepository ?: return
        viewModelScope.launch(dispatcher) {
            _uiState.update { it.copy(actionInProgressUserIds = it.actionInProgressUserIds + senderUserId) }
            // The server call takes the request id, while the busy marker and relationship updates
            // are keyed by the sender's user id.
            when (val result = repository.acceptFriendRequest(requestId)) {
                is AuthApiResult.Success -> {
                    // On success the sender becomes a friend and leaves the incoming pending
                    // collection.
                    _uiState.update { 
                        it.copy(
                            relationships = it.relationships.copy(
                                friendUserIds = it.relationships.friendUserIds + senderUserId,
                                incomingPendingUserIds = it.relationships.incomingPendingUserIds - senderUserId
                            ),
                            actionInProgressUserIds = it.actionInProgressUserIds - senderUserId
                        ) 
                    }
                }
                is AuthApiResult.Error -> {
                    _uiState.update { it.copy(errorMessage = result.message, actionInProgressUserIds = it.actionInProgressUserIds - senderUserId) }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update { it.copy(errorMessage = "Ошибка сети", actionInProgressUserIds = it.actionInProgressUserIds - senderUserId) }
                }
            }
        }
    }

    /** Повторить тот же запрос. */
    fun retrySearch() {
        // Re-runs the whole pipeline, including the 400 ms debounce. A stored query shorter than 2
        // characters after cleaning just resets the results again.
        onQueryChanged(_uiState.value.query)
    }

    /** Сброс к начальному состоянию. */
    fun clearQuery() {
        // Cancelling first stops a pending search from filling results back in after the reset.
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                query = "",
                results = emptyList(),
                isLoading = false,
                errorMessage = null,
                hasSearched = false
            )
        }
    }

    /** Убрать показанную ошибку. */
    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    companion object {
        fun provideFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Dependencies come from the application instance. A missing stored user id
                // becomes an empty string. The same model type is returned whatever modelClass is
                // requested.
                val app = PokupkiApp.getInstance()
                return PeopleSearchViewModel(
                    authRepository = app.authRepository,
                    friendRepository = app.friendRepository,
                    currentUserId = app.authTokenStorage.getUserId() ?: ""
                ) as T
            }
        }
    }
}
