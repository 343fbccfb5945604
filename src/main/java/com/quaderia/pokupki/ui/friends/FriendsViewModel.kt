/*
 * Holds the friends screen state in one StateFlow and changes it only through update calls. Data
 * comes from FriendRepository: refresh reloads all three lists, and every friend event from the
 * repository triggers a refresh. Each action on a request or a friend goes through runAction,
 * which marks the id busy, runs the call, records any error and reloads after a success. Removal
 * takes two steps: promptRemoveFriend stores the friendship for the dialog, and
 * confirmRemoveFriend clears it and starts the removal.
 */
package com.quaderia.pokupki.ui.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.repository.FriendRepository
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.FriendRequestDto
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel — друзья и заявки в друзья: входящие принимаются или отклоняются, исходящие
 * отменяются, друг удаляется после подтверждения.
 */
class FriendsViewModel(
    private val friendRepository: FriendRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel() {

    private val _uiState = MutableStateFlow(FriendsUiState())
    val uiState: StateFlow<FriendsUiState> = _uiState.asStateFlow()

    init {
        // The collector runs for the view model's lifetime. refresh starts its own coroutine, so
        // collect never waits for a reload to finish.
        viewModelScope.launch(dispatcher) {
            // Обновляем списки, когда пришло событие о друзьях
            friendRepository.getFriendEvents().collect { refresh() }
        }
        // Only this first load shows the spinner.
        refresh(showLoading = true)
    }

    /**
     * Reloads friends and both request lists; a list whose load fails keeps its previous content
     * and its error is shown.
     */
    fun refresh(showLoading: Boolean = false) {
        viewModelScope.launch(dispatcher) {
            if (showLoading) _uiState.update { it.copy(isLoading = true) }
            // The three calls run one after another in this coroutine, and the single update below
            // publishes all results at once. Example: friends succeeds, incoming is a NetworkError
            // and outgoing an Error. Friends is replaced, both request lists keep their old
            // content, and errorMessage becomes «Ошибка сети» because incoming comes first.
            val friends = friendRepository.getFriends()
            val incoming = friendRepository.getIncomingRequests()
            val outgoing = friendRepository.getOutgoingRequests()
            // isLoading is cleared even when all three calls fail, and all-success results leave
            // an existing errorMessage in place.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    friends = (friends as? AuthApiResult.Success)?.data ?: it.friends,
                    incomingRequests = (incoming as? AuthApiResult.Success)?.data ?: it.incomingRequests,
                    outgoingRequests = (outgoing as? AuthApiResult.Success)?.data ?: it.outgoingRequests,
                    errorMessage = listOf(friends, incoming, outgoing).firstNotNullOfOrNull(::errorOf) ?: it.errorMessage
                )
            }
        }
    }

    /**
     * The index is stored as given; the screen only passes 0 and 1.
     */
    fun selectTab(tab: Int) { _uiState.update { it.copy(selectedTab = tab) } }
    fun selectRequestsSubTab(tab: Int) { _uiState.update { it.copy(requestsSubTab = tab) } }

    fun acceptRequest(request: FriendRequestDto) = runAction(request.id) { friendRepository.acceptFriendRequest(request.id) }
    fun declineRequest(request: FriendRequestDto) = runAction(request.id) { friendRepository.declineFriendRequest(request.id) }
    fun cancelRequest(request: FriendRequestDto) = runAction(request.id) { friendRepository.cancelFriendRequest(request.id) }

    fun promptRemoveFriend(friendship: FriendshipDto) { _uiState.update { it.copy(userToRemove = friendship) } }
    fun dismissRemoveFriend() { _uiState.update { it.copy(userToRemove = null) } }

    fun confirmRemoveFriend() {
        // Returns at once when no removal is pending, for example on a second confirm tap after
        // the dialog has closed.
        val friendship = _uiState.value.userToRemove ?: return
        // userToRemove is cleared before the call starts, so the dialog closes immediately instead
        // of after the server answers.
        _uiState.update { it.copy(userToRemove = null) }
        runAction(friendship.friend.id) { friendRepository.removeFriend(friendship.friend.id) }
    }

    fun clearError() { _uiState.update { it.copy(errorMessage = null) } }

    /**
     * The id is marked busy while the call runs; after a success all lists are reloaded, so the
     * request or friend moves to where the server now has it.
     */
    private fun runAction(id: String, call: suspend () -> AuthApiResult<*>) {
        viewModelScope.launch(dispatcher) {
            // The set holds an id only once, so overlapping actions on the same id share one
            // entry, and the first to finish clears it.
            _uiState.update { it.copy(actionInProgressIds = it.actionInProgressIds + id) }
            val result = call()
            // A success leaves errorMessage as it was, and a failure overwrites it. After a
            // failure no reload runs, so the row stays where it was.
            _uiState.update { it.copy(actionInProgressIds = it.actionInProgressIds - id, errorMessage = errorOf(result) ?: it.errorMessage) }
            if (result is AuthApiResult.Success) refresh()
        }
    }

    /**
     * The when has no else branch, so it covers every AuthApiResult kind, and adding a new kind
     * stops this from compiling until it is handled.
     */
    private fun errorOf(result: AuthApiResult<*>): String? = when (result) {
        is AuthApiResult.Success -> null
        is AuthApiResult.Error -> result.message
        is AuthApiResult.NetworkError -> "Ошибка сети"
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a FriendsViewModel from the app's
         * friendRepository with the default Main dispatcher.
         */
        fun getFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FriendsViewModel(PokupkiApp.getInstance().friendRepository) as T
        }
    }
}
