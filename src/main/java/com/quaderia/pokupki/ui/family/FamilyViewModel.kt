/*
 * Holds the family screen's state in one FamilyUiState flow and turns user actions into
 * FamilyRepository and FriendRepository calls. At construction, three coroutines collect the local
 * family, its members and the incoming invitations, each folding values into the state with update
 * so concurrent writers don't overwrite each other's fields. A fourth coroutine calls
 * refreshFamilyState on every family event. The open and dismiss methods only flip flags in the
 * state. The confirm methods read the selected family or member from the current state, call the
 * repository, and map the AuthApiResult to infoMessage or errorMessage while clearing the progress
 * flag. Invitation actions track progress per id in actionInProgressIds instead of the shared
 * flag.
 */
package com.quaderia.pokupki.ui.family

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.repository.FamilyRepository
import com.quaderia.pokupki.data.repository.FriendRepository
import com.quaderia.pokupki.data.sync.AuthApiResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Every launch runs on dispatcher, which defaults to Dispatchers.Main, so all state writes and
 * repository calls start there; a test dispatcher can be injected through the constructor.
 * familyRepository, tokenStorage and _uiState are internal rather than private, so other code in
 * the same module can reach them.
 */
class FamilyViewModel(
    internal val familyRepository: FamilyRepository,
    private val friendRepository: FriendRepository,
    internal val tokenStorage: AuthTokenStorage,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : ViewModel() {

    /**
     * currentUserId is read once from tokenStorage when the object is built and no method here
     * changes it afterwards; a missing id becomes an empty string via orEmpty. Every other field
     * starts from FamilyUiState's defaults.
     */
    internal val _uiState = MutableStateFlow(FamilyUiState(currentUserId = tokenStorage.getUserId().orEmpty()))
    /**
     * The UI reads this read-only view, while every write in this class goes through
     * _uiState.update.
     */
    val uiState: StateFlow<FamilyUiState> = _uiState.asStateFlow()

    init {
        // Observe the local Family.
        viewModelScope.launch(dispatcher) {
            // Each collector has its own try/catch, so an exception ends only that collection and
            // the other flows keep feeding the state; a collector that failed is not restarted.
            try {
                familyRepository.getFamily().collect { family ->
                    _uiState.update {
                        it.copy(
                            family = family,
                            isLoading = false
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error in family flow collector", e)
            }
        }

        // Observe local Family members.
        viewModelScope.launch(dispatcher) {
            try {
                familyRepository.getMembers().collect { members ->
                    _uiState.update { it.copy(members = members) }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error in members flow collector", e)
            }
        }

        // Observe local incoming Family invitations.
        viewModelScope.launch(dispatcher) {
            try {
                familyRepository.getIncomingInvitations().collect { invitations ->
                    _uiState.update { it.copy(incomingInvitations = invitations) }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error in incomingInvitations flow collector", e)
            }
        }

        // Observe Family events for silent refresh.
        viewModelScope.launch(dispatcher) {
            try {
                // The event value itself is ignored; only its arrival matters.
                familyRepository.getFamilyEvents().collect {
                    refreshFamilyState(showLoading = false)
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error in familyEvents flow", e)
            }
        }

        // Called last in init, after the collectors are launched, and with showLoading = true for
        // the first load, while later calls to refresh default to false.
        refresh(showLoading = true)
    }

    /**
     * Returns at once and leaves the work to viewModelScope; calls are not de-duplicated, so each
     * call launches its own coroutine even if an earlier one is still running.
     */
    fun refresh(showLoading: Boolean = false) {
        viewModelScope.launch(dispatcher) {
            refreshFamilyState(showLoading = showLoading)
        }
    }

    /**
     * Sets isLoading only when asked, but always clears it at the end, even when refreshFamily
     * fails, because the catch swallows the exception and falls through. Example: with showLoading
     * = false and isLoading already true from init, the method still ends with isLoading = false.
     */
    private suspend fun refreshFamily(showLoading: Boolean) {
        if (showLoading) {
            _uiState.update { it.copy(isLoading = true) }
        }
        try {
            familyRepository.refreshFamily()
        } catch (e: Exception) {
            Log.e("FamilyViewModel", "Error refreshing family", e)
        }
        _uiState.update { it.copy(isLoading = false) }
    }

    /**
     * Only a Success replaces availableFriends; Error and NetworkError keep the previous list and
     * show no message, and exceptions are only logged.
     */
    fun loadFriends() {
        viewModelScope.launch(dispatcher) {
            try {
                val result = friendRepository.getFriends()
                if (result is AuthApiResult.Success) {
                    _uiState.update { it.copy(availableFriends = result.data) }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error loading friends", e)
            }
        }
    }

    /**
     * Dialog toggles touch only their own flag and check neither the family nor the progress
     * state.
     */
    fun openCreateDialog() { _uiState.update { it.copy(showCreateDialog = true) } }
    fun dismissCreateDialog() { _uiState.update { it.copy(showCreateDialog = false) } }

    fun createFamily(name: String) {
        // Blank names are dropped silently before anything launches; for example "  " trims to
        // empty and returns with no message.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch(dispatcher) {
            try {
                // The dialog closes and the progress flag rises inside the coroutine, so with the
                // default Main dispatcher this happens when the coroutine first runs, not during
                // the call itself.
                _uiState.update { it.copy(isActionInProgress = true, showCreateDialog = false) }
                val result = familyRepository.createFamily(trimmed)
                // Each of the three branches clears isActionInProgress and sets exactly one of
                // infoMessage or errorMessage; the other keeps whatever value it had until
                // clearMessages.
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(
                            isActionInProgress = false,
                            infoMessage = "Семья «${result.data.family.name}» создана"
                        )
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error creating family", e)
                _uiState.update {
                    // e.message can be null, so the fixed fallback text keeps errorMessage
                    // non-null on this path.
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Ошибка создания семьи")
                }
            }
        }
    }

    fun openRenameDialog() { _uiState.update { it.copy(showRenameDialog = true) } }
    fun dismissRenameDialog() { _uiState.update { it.copy(showRenameDialog = false) } }

    fun renameFamily(name: String) {
        // Needs a loaded family that already has a serverId; if either is null, or the trimmed
        // name is empty, the call does nothing and shows no message.
        val family = _uiState.value.family ?: return
        val familyId = family.serverId ?: return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch(dispatcher) {
            try {
                _uiState.update { it.copy(isActionInProgress = true, showRenameDialog = false) }
                // familyId was captured before launch, so the rename targets the family that was
                // current when the method was called, even if the state changes meanwhile.
                val result = familyRepository.renameFamily(familyId, trimmed)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(isActionInProgress = false, infoMessage = "Название семьи обновлено")
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error renaming family", e)
                _uiState.update {
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Ошибка переименования семьи")
                }
            }
        }
    }

    fun openInviteDialog() {
        // loadFriends runs asynchronously, so the dialog opens at once and may show the previous
        // availableFriends list until the fetch completes.
        loadFriends()
        _uiState.update { it.copy(showInviteDialog = true) }
    }
    fun dismissInviteDialog() { _uiState.update { it.copy(showInviteDialog = false) } }

    fun inviteFriend(friendUserId: String) {
        val familyId = _uiState.value.family?.serverId
        // Unlike the other actions, a missing id is reported through errorMessage instead of being
        // ignored; isNullOrBlank rejects an empty or whitespace-only serverId as well as null.
        if (familyId.isNullOrBlank() || friendUserId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Некорректный идентификатор") }
            return
        }
        // This is the only action that refuses to start while isActionInProgress is set. The flag
        // is raised before launch, so a second tap before the coroutine runs is refused too.
        if (_uiState.value.isActionInProgress) return
        _uiState.update { it.copy(isActionInProgress = true, showInviteDialog = false) }
        viewModelScope.launch(dispatcher) {
            try {
                // familyId is a local val checked by isNullOrBlank, so it is smart-cast to a
                // non-null String here.
                val result = familyRepository.inviteFriend(familyId, friendUserId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(isActionInProgress = false, infoMessage = "Приглашение отправлено")
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Failed to invite friend: $friendUserId", e)
                _uiState.update {
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Не удалось отправить приглашение")
                }
            }
        }
    }

    fun promptRemoveMember(member: FamilyMemberEntity) {
        // confirmRemoveMember reads the member stored here, so prompt must come first; a confirm
        // without a pending member returns without doing anything.
        _uiState.update { it.copy(memberToRemove = member) }
    }
    fun dismissRemoveMember() { _uiState.update { it.copy(memberToRemove = null) } }

    fun confirmRemoveMember() {
        val family = _uiState.value.family ?: return
        val familyId = family.serverId ?: return
        // memberToRemove is cleared once the coroutine starts, which closes the confirmation and
        // makes later confirms return here until a new prompt.
        val member = _uiState.value.memberToRemove ?: return
        viewModelScope.launch(dispatcher) {
            try {
                _uiState.update { it.copy(isActionInProgress = true, memberToRemove = null) }
                val result = familyRepository.removeMember(familyId, member.userId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        // The name comes from the member captured at confirm time, which is still
                        // available after memberToRemove has been cleared.
                        it.copy(isActionInProgress = false, infoMessage = "${member.displayName} исключен(а) из семьи")
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error removing member", e)
                _uiState.update {
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Ошибка исключения участника")
                }
            }
        }
    }

    fun promptTransferOwnership(member: FamilyMemberEntity) {
        _uiState.update { it.copy(memberToTransferOwnership = member) }
    }
    fun dismissTransferOwnership() { _uiState.update { it.copy(memberToTransferOwnership = null) } }

    fun confirmTransferOwnership() {
        val family = _uiState.value.family ?: return
        val familyId = family.serverId ?: return
        // Uses the same prompt/confirm pairing as removal, but with its own
        // memberToTransferOwnership slot, so a pending removal and a pending transfer don't
        // overwrite each other.
        val member = _uiState.value.memberToTransferOwnership ?: return
        viewModelScope.launch(dispatcher) {
            try {
                _uiState.update { it.copy(isActionInProgress = true, memberToTransferOwnership = null) }
                val result = familyRepository.transferOwnership(familyId, member.userId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(isActionInProgress = false, infoMessage = "Владение семьёй передано ${member.displayName}")
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error transferring ownership", e)
                _uiState.update {
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Ошибка передачи владения")
                }
            }
        }
    }

    fun promptLeaveFamily() { _uiState.update { it.copy(showLeaveDialog = true) } }
    fun dismissLeaveFamily() { _uiState.update { it.copy(showLeaveDialog = false) } }

    fun confirmLeaveFamily() {
        val family = _uiState.value.family ?: return
        // Only the family's serverId is checked and passed; leaveFamily receives no user id.
        val familyId = family.serverId ?: return
        viewModelScope.launch(dispatcher) {
            try {
                _uiState.update { it.copy(isActionInProgress = true, showLeaveDialog = false) }
                val result = familyRepository.leaveFamily(familyId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(isActionInProgress = false, infoMessage = "Вы вышли из семьи")
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error leaving family", e)
                _uiState.update {
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Ошибка выхода из семьи")
                }
            }
        }
    }

    fun promptDeleteFamily() { _uiState.update { it.copy(showDeleteDialog = true) } }
    fun dismissDeleteFamily() { _uiState.update { it.copy(showDeleteDialog = false) } }

    fun confirmDeleteFamily() {
        val family = _uiState.value.family ?: return
        val familyId = family.serverId ?: return
        viewModelScope.launch(dispatcher) {
            try {
                // The confirmation flag is cleared and the progress flag raised in one update, so
                // no single state emitted from this path shows both the dialog and the progress.
                _uiState.update { it.copy(isActionInProgress = true, showDeleteDialog = false) }
                val result = familyRepository.deleteFamily(familyId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(isActionInProgress = false, infoMessage = "Семья удалена")
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = result.message)
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(isActionInProgress = false, errorMessage = "Ошибка сети")
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error deleting family", e)
                _uiState.update {
                    it.copy(isActionInProgress = false, errorMessage = e.message ?: "Ошибка удаления семьи")
                }
            }
        }
    }

    /**
     * Progress is tracked per invitation id in actionInProgressIds, so several invitations can be
     * in flight at once and each can show its own state; isActionInProgress is left untouched.
     */
    fun acceptInvitation(invitationId: String) {
        viewModelScope.launch(dispatcher) {
            try {
                // Every branch, the catch included, removes the id again, so it stays in
                // actionInProgressIds only while the repository call is pending.
                _uiState.update { it.copy(actionInProgressIds = it.actionInProgressIds + invitationId) }
                val result = familyRepository.acceptInvitation(invitationId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(
                            actionInProgressIds = it.actionInProgressIds - invitationId,
                            infoMessage = "Вы вступили в семью «${result.data.family.name}»"
                        )
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(
                            actionInProgressIds = it.actionInProgressIds - invitationId,
                            errorMessage = result.message
                        )
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(
                            actionInProgressIds = it.actionInProgressIds - invitationId,
                            errorMessage = "Ошибка сети"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error accepting invitation", e)
                _uiState.update {
                    it.copy(
                        actionInProgressIds = it.actionInProgressIds - invitationId,
                        errorMessage = e.message ?: "Ошибка принятия приглашения"
                    )
                }
            }
        }
    }

    fun declineInvitation(invitationId: String) {
        viewModelScope.launch(dispatcher) {
            try {
                // Decline uses the same actionInProgressIds as acceptInvitation, so accepting and
                // declining the same id mark the same entry.
                _uiState.update { it.copy(actionInProgressIds = it.actionInProgressIds + invitationId) }
                val result = familyRepository.declineInvitation(invitationId)
                when (result) {
                    is AuthApiResult.Success -> _uiState.update {
                        it.copy(
                            actionInProgressIds = it.actionInProgressIds - invitationId,
                            infoMessage = "Приглашение отклонено"
                        )
                    }
                    is AuthApiResult.Error -> _uiState.update {
                        it.copy(
                            actionInProgressIds = it.actionInProgressIds - invitationId,
                            errorMessage = result.message
                        )
                    }
                    is AuthApiResult.NetworkError -> _uiState.update {
                        it.copy(
                            actionInProgressIds = it.actionInProgressIds - invitationId,
                            errorMessage = "Ошибка сети"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyViewModel", "Error declining invitation", e)
                _uiState.update {
                    it.copy(
                        actionInProgressIds = it.actionInProgressIds - invitationId,
                        errorMessage = e.message ?: "Ошибка отклонения приглашения"
                    )
                }
            }
        }
    }

    /**
     * Clears both messages together; until this runs, a message stays in state, and a later action
     * of the other kind sets its own field alongside it rather than replacing it.
     */
    fun clearMessages() { _uiState.update { it.copy(errorMessage = null, infoMessage = null) } }

    companion object {
        /**
         * The factory ignores modelClass and casts unconditionally, so it must only be used for
         * FamilyViewModel. Dependencies come from the PokupkiApp.getInstance() singleton, and the
         * dispatcher stays at its Main default.
         */
        fun getFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Dependencies are looked up each time create runs, not when getFactory is called.
                val app = PokupkiApp.getInstance()
                return FamilyViewModel(
                    app.familyRepository,
                    app.friendRepository,
                    app.authTokenStorage
                ) as T
            }
        }
    }
}
