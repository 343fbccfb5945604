/*
 * Holds the state and actions of the purchases screen: the selected shopping list, its items
 * filtered by search text and category, a pending item deletion, and the list's sharing with
 * friends and family. Eight local sources pass through baseUiState, and uiState adds twelve
 * sharing and family flows to produce one PurchasesUiState snapshot. The action methods read that
 * snapshot for the active list and the read-only check. Coroutines started in init keep the
 * selection in step with stored lists, settings and realtime share events. refreshParticipants
 * reloads participants, the family share and the user's role from the server and writes them back
 * to the local list, and each sharing action maps its AuthApiResult onto the loading, error and
 * success message flows.
 */
package com.quaderia.pokupki.ui.purchases

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.preferences.AppSettings
import com.quaderia.pokupki.data.preferences.SettingsRepository
import com.quaderia.pokupki.data.repository.FamilyRepository
import com.quaderia.pokupki.data.repository.FriendRepository
import com.quaderia.pokupki.data.repository.SharedListRepository
import com.quaderia.pokupki.data.repository.ShoppingRepository
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.SyncEngine
import com.quaderia.pokupki.data.sync.model.FamilyMemberAccessConfig
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto
import com.quaderia.pokupki.data.sync.model.ListShareEventDto
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto
import com.quaderia.pokupki.ui.components.DateShortcut
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn

/**
 * Only the first two dependencies must be passed; the rest default to the application's shared
 * instances, and provideFactory passes all seven explicitly from that same source.
 */
class PurchasesViewModel(
    internal val shoppingRepository: ShoppingRepository,
    private val settingsRepository: SettingsRepository,
    private val sharedListRepository: SharedListRepository = PokupkiApp.getInstance().sharedListRepository,
    private val friendRepository: FriendRepository = PokupkiApp.getInstance().friendRepository,
    private val familyRepository: FamilyRepository = PokupkiApp.getInstance().familyRepository,
    private val authTokenStorage: AuthTokenStorage = PokupkiApp.getInstance().authTokenStorage,
    private val syncEngine: SyncEngine = PokupkiApp.getInstance().syncEngine
) : ViewModel() {

    /**
     * Search text from onSearchQueryChange, one of the eight inputs of baseUiState.
     */
    private val searchQuery = MutableStateFlow("")
    /**
     * Selected category name from onCategorySelect; it starts at a fixed label, and only
     * baseUiState interprets it.
     */
    private val selectedCategory = MutableStateFlow("Все")
    /**
     * Item awaiting the user's delete confirmation; requestDelete sets it when confirmation is on,
     * and confirmDelete and dismissDelete clear it.
     */
    private val pendingDeleteItem = MutableStateFlow<ShoppingItem?>(null)
    /**
     * Local id of the shown list, null when none is chosen; switchList, createList and deleteList
     * write it, and itemsFlow and baseUiState read it.
     */
    internal val selectedListId = MutableStateFlow<Long?>(null)

    // Sharing state
    internal val activeListRole = MutableStateFlow("OWNER")
    /**
     * Read from token storage on every access, so it follows sign-in and sign-out; with no stored
     * id it yields an empty string.
     */
    val currentUserId: String get() = authTokenStorage.getUserId() ?: ""
    /**
     * Participants of the active list as last fetched by refreshParticipants; emptied for local
     * lists and when the server reports the list missing.
     */
    internal val activeListParticipants = MutableStateFlow<List<ListParticipantDto>>(emptyList())
    /**
     * Family share of the active list from the server; null when there is no share, nothing has
     * been fetched yet or the fetch failed.
     */
    internal val activeListFamily = MutableStateFlow<ListFamilyDto?>(null)
    /**
     * Job of the running refreshParticipants call, kept so the next call can cancel it.
     */
    private var participantsRefresh: Job? = null

    // Family state
    val myFamily: StateFlow<FamilyEntity?> = familyRepository.getFamily()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Both family flows collect the repository only while something subscribes and keep it running
     * five seconds after the last subscriber leaves, so a resubscription within that window reuses
     * the running upstream.
     */
    val myFamilyMembers: StateFlow<List<FamilyMemberEntity>> = familyRepository.getMembers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Taken as-is from the repository, which owns and updates it; refreshIncomingInvitations only
     * asks the repository to reload.
     */
    private val incomingInvitations: StateFlow<List<ListShareInvitationDto>> = 
        sharedListRepository.incomingInvitations
    /**
     * Friends loaded by openShareDialog; a failed load keeps whatever list was there before.
     */
    private val friendsList = MutableStateFlow<List<FriendshipDto>>(emptyList())
    /**
     * Every sharing call that sets this flag clears it again on each of its result branches.
     */
    private val isSharingLoading = MutableStateFlow(false)
    private val shareErrorMessage = MutableStateFlow<String?>(null)
    private val shareSuccessMessage = MutableStateFlow<String?>(null)
    private val showShareDialog = MutableStateFlow(false)
    private val showParticipantsDialog = MutableStateFlow(false)
    /**
     * Server id of a list to select as soon as it exists locally; acceptInvitation sets it,
     * switchList clears it, and the realtime handler in init checks it on each handled event.
     */
    internal val pendingAutoSelectListServerId = MutableStateFlow<String?>(null)

    /**
     * With no selection, all items are loaded. baseUiState then keeps only those of the first
     * list, the same fallback used for the active list.
     */
    private val itemsFlow: Flow<List<ShoppingItem>> = selectedListId.flatMapShoppingItems(this)

    /**
     * The eight flows reach emitBasePurchasesUiState as one array, and its casts depend on this exact
     * order. Reordering the sources requires reordering the indices.
     */
    private val baseUiState = BasePurchasesUiStateFlow(
        arrayOf(
            shoppingRepository.shoppingLists,
            shoppingRepository.categories,
            itemsFlow,
            settingsRepository.settings,
            selectedListId,
            searchQuery,
            selectedCategory,
            pendingDeleteItem
        )
    )

    /**
     * combine with more than five sources hands the lambda an Array<Any?>, so each index below
     * must match the position of its flow in this argument list. The action methods read the
     * snapshot in value. It starts with no active list and isLoading set, and because of
     * WhileSubscribed the sources run only while something collects.
     */
    val uiState: StateFlow<PurchasesUiState> = combine(
        baseUiState,
        activeListRole,
        activeListParticipants,
        incomingInvitations,
        friendsList,
        isSharingLoading,
        shareErrorMessage,
        shareSuccessMessage,
        showShareDialog,
        showParticipantsDialog,
        myFamily,
        activeListFamily,
        myFamilyMembers
    ) { args: Array<Any?> ->
        val baseState = args[0] as PurchasesUiState
        // These casts are unchecked: a flow moved without moving its index throws
        // ClassCastException here. It can also pass silently when two sources share a type, such
        // as the two String? messages, and List casts are never checked at runtime because of
        // erasure.
        val role = args[1] as String
        val participants = args[2] as List<ListParticipantDto>
        val invitations = args[3] as List<ListShareInvitationDto>
        val friends = args[4] as List<FriendshipDto>
        val sharingLoading = args[5] as Boolean
        val sharingError = args[6] as String?
        val sharingSuccess = args[7] as String?
        val shareDialogOpen = args[8] as Boolean
        val participantsDialogOpen = args[9] as Boolean
        val family = args[10] as FamilyEntity?
        val activeFamily = args[11] as ListFamilyDto?
        val members = args[12] as List<FamilyMemberEntity>

        // Only sharing and family fields are replaced; the active list, items and everything else
        // come unchanged from baseState.
        baseState.copy(
            activeListRole = role,
            activeListParticipants = participants,
            incomingInvitations = invitations,
            friendsList = friends,
            isSharingLoading = sharingLoading,
            shareErrorMessage = sharingError,
            shareSuccessMessage = sharingSuccess,
            showShareDialog = shareDialogOpen,
            showParticipantsDialog = participantsDialogOpen,
            myFamily = family,
            myFamilyMembers = members,
            activeListFamily = activeFamily
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = PurchasesUiState(null, isLoading = true)
    )

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so uiState and the
     * flows used below must stay declared above this block.
     */
    init {
        // Selects a list that is waiting to be auto-selected once it shows up locally
        viewModelScope.launch {
            shoppingRepository.shoppingLists.collect(ShoppingListsCollector(this@PurchasesViewModel))
        }

        // Refreshes participants whenever the selected list changes
        viewModelScope.launch {
            // getListById returning null skips the refresh. Only synced lists have remote
            // participants.
            selectedListId.collect(ActiveListRoleCollector(this@PurchasesViewModel))
        }

        // Restores the active list saved in settings
        viewModelScope.launch {
            // A saved id of a missing list leaves the current selection untouched; with nothing
            // selected, the default list is. Clearing the selection happens only through deleteList.
            AppSettingsActiveListIdFlow(settingsRepository.settings)
                .distinctUntilChanged()
                .collect(SelectedListCollector(this@PurchasesViewModel))
        }

        // Realtime events: list shares, refresh signals and family events
        viewModelScope.launch {
            // An exception from any merged source ends this collection; it is only logged, and the
            // collection is not started again.
            try {
                // The refresh trigger carries no event of its own, so each signal becomes a
                // synthetic event of type REFRESH with blank fields and the current time, letting
                // one when branch handle all three sources.
                val eventSource = merge(
                    sharedListRepository.listShareEvents,
                    sharedListRepository.refreshTrigger.map {
                        ListShareEventDto(
                            type = "REFRESH",
                            listId = "",
                            listName = "",
                            senderId = "",
                            senderName = "",
                            senderAvatar = null,
                            targetUserId = null,
                            familyId = null,
                            message = "",
                            timestamp = System.currentTimeMillis()
                        )
                    },
                    familyRepository.getFamilyEvents()
                )

                // Types outside the list below are ignored. Every handled type does the same work:
                // it reloads invitations, reloads participants of the shown list when it is
                // synced, and then tries the pending auto-select.
                eventSource.collect { event ->
                    when (event.type) {
                        "SHARED_WITH_ME",
                        "FAMILY_SHARED",
                        "PARTICIPANT_JOINED",
                        "PARTICIPANT_LEFT",
                        "LIST_DELETED",
                        "PARTICIPANT_REMOVED",
                        "ROLE_UPDATED",
                        "FAMILY_ROLE_UPDATED",
                        "REFRESH" -> {
                            refreshIncomingInvitations()
                            uiState.value.activeList?.serverId?.let { refreshParticipants(it) }

                            // Example: acceptInvitation stored server id S, but the sync had not
                            // yet added that list. A later event finds S locally, clears the
                            // pending id and switches to the list; if S is still missing, the id
                            // stays pending for the next event.
                            val targetServerId = pendingAutoSelectListServerId.value
                            if (targetServerId != null) {
                                val targetList = shoppingRepository.getListByServerId(targetServerId)
                                if (targetList != null) {
                                    pendingAutoSelectListServerId.value = null
                                    switchList(targetList)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("PurchasesViewModel", "Error in realtime events flow", e)
            }
        }

        // Loads invitations once when the view model is created, without waiting for any realtime
        // event.
        refreshIncomingInvitations()
    }

    fun onSearchQueryChange(query: String) {
        searchQuery.value = query
    }

    fun onCategorySelect(category: String) {
        selectedCategory.value = category
    }

    /**
     * The selection and the stored role change at once, so the UI updates before the settings
     * write and the server refresh in the coroutine below.
     */
    fun switchList(list: ShoppingList) {
        pendingAutoSelectListServerId.value = null
        selectedListId.value = list.id
        
        // Use the stored role until participants are refreshed
        activeListRole.value = list.role
        
        viewModelScope.launch {
            // Persisting the id lets the settings collector in init restore this list later.
            settingsRepository.setActiveListId(list.id)
            // Refresh participants and access details of a synced list
            list.serverId?.let { 
                // refreshParticipants starts its own job and returns at once; when it finishes it
                // may replace the role set above.
                refreshParticipants(it)
            } ?: run {
                // Without a serverId the list is local and owned
                activeListRole.value = "OWNER"
                activeListParticipants.value = emptyList()
            }
        }
    }

    /**
     * onCreated runs inside the coroutine, after the new list is selected and stored as active.
     */
    fun createList(list: ShoppingList, onCreated: ((ShoppingList) -> Unit)? = null) {
        viewModelScope.launch {
            val listId = shoppingRepository.saveShoppingList(list)
            // Rereads the saved row to get any fields filled in on save; if the read returns null,
            // the input list copied with the new id is used.
            val createdList = shoppingRepository.getListById(listId) ?: list.copy(id = listId)
            selectedListId.value = createdList.id
            settingsRepository.setActiveListId(createdList.id)
            // A new list belongs to this user and has no participants yet.
            activeListRole.value = "OWNER"
            activeListParticipants.value = emptyList()
            onCreated?.invoke(createdList)
        }
    }

    /**
     * Saves without the read-only check that the item actions use.
     */
    fun updateList(list: ShoppingList) {
        viewModelScope.launch {
            shoppingRepository.saveShoppingList(list)
        }
    }

    fun deleteList(listId: Long) {
        viewModelScope.launch {
            // The read-only check applies to the list being deleted, not the one shown.
            if (shoppingRepository.getListById(listId)?.role.equals("VIEWER", ignoreCase = true)) return@launch
            shoppingRepository.deleteShoppingList(listId)
            // Takes a single emission of the list flow after the delete and selects its first
            // list, or nothing when no lists remain; that id, null included, is also stored in
            // settings.
            val firstList = shoppingRepository.shoppingLists.first().firstOrNull()
            selectedListId.value = firstList?.id
            settingsRepository.setActiveListId(firstList?.id)
            // Update participants for the new active list
            firstList?.serverId?.let { 
                // Same handling as switchList: a synced list refreshes from the server, while a
                // local list or no list at all resets to owner with no participants.
                refreshParticipants(it)
            } ?: run {
                activeListRole.value = "OWNER"
                activeListParticipants.value = emptyList()
            }
        }
    }

    fun onDateShortcut(shortcut: DateShortcut) {
        viewModelScope.launch {
            openListForDateShortcut(shortcut)
        }
    }

    /**
     * Item actions are gated by the read-only flag of the current uiState snapshot, checked before
     * anything is launched.
     */
    fun toggleCompletion(item: ShoppingItem, isCompleted: Boolean) {
        if (uiState.value.isReadOnly) return
        viewModelScope.launch {
            shoppingRepository.toggleItemCompletion(item.id, isCompleted)
        }
    }

    /**
     * With delete confirmation on, the item is only staged in pendingDeleteItem for the dialog;
     * otherwise it is deleted at once.
     */
    fun requestDelete(item: ShoppingItem) {
        if (uiState.value.isReadOnly) return
        if (uiState.value.confirmDelete) {
            pendingDeleteItem.value = item
        } else {
            deleteItemImmediately(item)
        }
    }

    /**
     * The staged item is cleared before deleting, so a repeated call does nothing; with nothing
     * staged the call is a no-op.
     */
    fun confirmDelete() {
        if (uiState.value.isReadOnly) return
        pendingDeleteItem.value?.let { item ->
            pendingDeleteItem.value = null
            deleteItemImmediately(item)
        }
    }

    fun dismissDelete() {
        pendingDeleteItem.value = null
    }

    private fun deleteItemImmediately(item: ShoppingItem) {
        if (uiState.value.isReadOnly) return
        viewModelScope.launch {
            shoppingRepository.deleteItem(item)
        }
    }

    fun restoreItem(item: ShoppingItem) {
        if (uiState.value.isReadOnly) return
        viewModelScope.launch {
            // The delete removed the row, so the item comes back as a new one.
            shoppingRepository.saveItem(item.copy(id = 0L), false)
        }
    }

    /**
     * Works on the active list of the uiState snapshot; with no active list it returns without
     * deleting anything.
     */
    fun deleteCompletedItems() {
        if (uiState.value.isReadOnly) return
        val listId = uiState.value.activeList?.id ?: return
        viewModelScope.launch {
            shoppingRepository.deleteCompletedItemsByList(listId)
        }
    }

    // ── Sharing ─────────────────────────────────────────────────────────

    fun refreshIncomingInvitations() {
        // Skipped when not signed in; the reloaded invitations reach uiState through the
        // repository's incomingInvitations flow.
        viewModelScope.launch {
            if (authTokenStorage.isAuthenticated()) {
                sharedListRepository.refreshIncomingInvitations(source = "purchases_vm")
            }
        }
    }

    /**
     * Does nothing when not signed in, so the role the caller set stays. Otherwise the requests
     * run one after another: participants, then the family share, and list access only when the
     * user is not among the participants.
     */
    internal fun refreshParticipants(listServerId: String) {
        // Only the newest refresh runs on, so a late answer for a list switched away from is dropped.
        participantsRefresh?.cancel()
        participantsRefresh = viewModelScope.launch {
            if (authTokenStorage.isAuthenticated()) {
                // Fetch participants
                val participantsResult = sharedListRepository.getParticipants(listServerId)
                // A failed request counts as no participants; the error is looked at again after
                // the metadata write.
                val participants = if (participantsResult is AuthApiResult.Success) participantsResult.data else emptyList()
                activeListParticipants.value = participants
                
                // Fetch family share metadata
                val familyResult = sharedListRepository.getListFamily(listServerId)
                // A failed family request is treated as no family share.
                val family = if (familyResult is AuthApiResult.Success) familyResult.data else null
                activeListFamily.value = family
                
                // Resolve user role
                val userId = authTokenStorage.getUserId()
                val myPart = participants.find { it.user.id == userId }
                // The user's own participant entry wins. Next comes the server access role, and
                // then the role stored with the list (OWNER without one) if neither is known.
                val resolvedRole = if (myPart != null) {
                    // Roles are kept uppercase to match the role constants this class writes and
                    // compares against.
                    myPart.role.uppercase()
                } else {
                    // Fall back to the list access role (e.g. family access)
                    val accessResult = sharedListRepository.getListAccess(listServerId)
                    // A blank myRole counts as missing and falls through to the stored role, so a
                    // failed request (e.g. offline) gives a viewer no edit rights.
                    if (accessResult is AuthApiResult.Success && accessResult.data.myRole.isNotBlank()) {
                        accessResult.data.myRole.uppercase()
                    } else {
                        shoppingRepository.getListByServerId(listServerId)?.role ?: "OWNER"
                    }
                }
                activeListRole.value = resolvedRole
                
                // Persist the resolved role and sharing metadata locally
                val isShared = participants.size > 1 || family != null
                // The list counts as shared when there is another participant or a family share.
                // memberCount adds the family size to the participant count and is at least 1. For
                // example, 2 participants plus a family of 4 give 6, and no participants with no
                // family give 1.
                val memberCount = (participants.size + (family?.memberCount ?: 0)).coerceAtLeast(1)
                // The role stored here is what the offline fallback above reads on a later
                // refresh.
                shoppingRepository.updateListSharingMetadataByServerId(
                    listServerId,
                    resolvedRole,
                    isShared,
                    memberCount,
                    family?.familyId,
                    family?.name
                )
                
                // Runs after the metadata write, so only the in-memory state is reset. A code of
                // NOT_FOUND, or any code containing 404, counts as a missing list.
                if (participantsResult is AuthApiResult.Error) {
                    // If the list is not found remotely, fall back to a local owned state
                   val code = participantsResult.code
                   if (code == "NOT_FOUND" || code.contains("404")) {
                       activeListRole.value = "OWNER"
                       activeListParticipants.value = emptyList()
                       activeListFamily.value = null
                   }
                }
            }
        }
    }

    /**
     * The dialog opens before friends load, with isSharingLoading set so it can show progress. Any
     * result other than Success or Error gets a fixed network message.
     */
    fun openShareDialog() {
        viewModelScope.launch {
            shareErrorMessage.value = null
            isSharingLoading.value = true
            showShareDialog.value = true
            
            val result = friendRepository.getFriends()
            when (result) {
                is AuthApiResult.Success -> {
                    friendsList.value = result.data
                }
                is AuthApiResult.Error -> {
                    shareErrorMessage.value = result.message
                }
                else -> {
                    shareErrorMessage.value = "Ошибка сети при загрузке списка друзей"
                }
            }
            isSharingLoading.value = false
        }
    }

    /**
     * The success message is left in place; only clearShareMessages removes it.
     */
    fun dismissShareDialog() {
        showShareDialog.value = false
        shareErrorMessage.value = null
    }

    /**
     * refreshParticipants only starts its job, so the dialog opens with the participants already
     * held and updates when the refresh finishes.
     */
    fun openParticipantsDialog() {
        viewModelScope.launch {
            uiState.value.activeList?.serverId?.let { refreshParticipants(it) }
            showParticipantsDialog.value = true
        }
    }

    fun dismissParticipantsDialog() {
        showParticipantsDialog.value = false
    }

    /**
     * A list without a server id cannot be shared; that error is set without touching the loading
     * flag.
     */
    fun shareListWithFriend(friendUserId: String, role: String) {
        viewModelScope.launch {
            val serverId = uiState.value.activeList?.serverId
            if (serverId == null) {
                shareErrorMessage.value = "Сначала синхронизируйте список с сервером"
                return@launch
            }
            isSharingLoading.value = true
            shareErrorMessage.value = null
            
            // Success closes the share dialog and reloads participants; on failure the dialog
            // stays open with the message.
            val result = sharedListRepository.shareList(serverId, friendUserId, role)
            when (result) {
                is AuthApiResult.Success -> {
                    isSharingLoading.value = false
                    showShareDialog.value = false
                    shareSuccessMessage.value = "Приглашение отправлено!"
                    // Reload participants
                    refreshParticipants(serverId)
                }
                is AuthApiResult.Error -> {
                    isSharingLoading.value = false
                    shareErrorMessage.value = result.message
                }
                else -> {
                    isSharingLoading.value = false
                    shareErrorMessage.value = "Ошибка сети"
                }
            }
        }
    }

    /**
     * The pending id is set before the request, so an event or list update that arrives during it
     * can already select the joined list; every failure path clears the id again.
     */
    fun acceptInvitation(invitationId: String) {
        viewModelScope.launch {
            // The list's server id comes from the loaded invitations; an invitation id that isn't
            // there is still accepted, but nothing gets auto-selected.
            val invResult = incomingInvitations.value.find { it.id == invitationId }
            if (invResult?.listId != null) {
                pendingAutoSelectListServerId.value = invResult.listId
            }

            val result = sharedListRepository.acceptInvitation(invitationId)
            when (result) {
                is AuthApiResult.Success -> {
                    shareSuccessMessage.value = "Вы присоединились к списку"
                    
                    // Mark the corresponding notification as read
                    PokupkiApp.getInstance().notificationRepository.markAsReadByRelatedEntityId(invitationId)
                    
                    // Sync so the joined list is available locally
                    syncEngine.syncNow()
                    
                    // Tries to switch right after the sync call. If the list is not stored yet,
                    // the pending id stays set so a later event can select it.
                    val targetServerId = invResult?.listId
                    if (targetServerId != null) {
                        val joinedList = shoppingRepository.getListByServerId(targetServerId)
                        if (joinedList != null) {
                            pendingAutoSelectListServerId.value = null
                            switchList(joinedList)
                        }
                    }
                }
                is AuthApiResult.Error -> {
                    pendingAutoSelectListServerId.value = null
                    shareErrorMessage.value = result.message
                    // On a server error the invitations are also reloaded; other failures only
                    // show the message.
                    refreshIncomingInvitations()
                }
                else -> {
                    pendingAutoSelectListServerId.value = null
                    shareErrorMessage.value = "Ошибка сети"
                }
            }
        }
    }

    fun declineInvitation(invitationId: String) {
        viewModelScope.launch {
            // The decline result is not checked, and the related notification is marked read
            // whatever the outcome.
            sharedListRepository.declineInvitation(invitationId)
            
            // Mark the corresponding notification as read
            PokupkiApp.getInstance().notificationRepository.markAsReadByRelatedEntityId(invitationId)
        }
    }

    fun updateParticipantRole(targetUserId: String, newRole: String) {
        viewModelScope.launch {
            // With no synced active list, this method and removeParticipant return silently.
            // Success reloads participants so the change shows up.
            val serverId = uiState.value.activeList?.serverId ?: return@launch
            
            val result = sharedListRepository.updateParticipantRole(serverId, targetUserId, newRole)
            when (result) {
                is AuthApiResult.Success -> {
                    refreshParticipants(serverId)
                }
                is AuthApiResult.Error -> {
                    shareErrorMessage.value = result.message
                }
                else -> {
                    shareErrorMessage.value = "Ошибка сети"
                }
            }
        }
    }

    fun removeParticipant(targetUserId: String) {
        viewModelScope.launch {
            val serverId = uiState.value.activeList?.serverId ?: return@launch
            
            val result = sharedListRepository.removeParticipant(serverId, targetUserId)
            when (result) {
                is AuthApiResult.Success -> {
                    refreshParticipants(serverId)
                }
                is AuthApiResult.Error -> {
                    shareErrorMessage.value = result.message
                }
                else -> {
                    shareErrorMessage.value = "Ошибка сети"
                }
            }
        }
    }

    // ── Family sharing ───────────────────────────────────────────────────

    fun shareListWithFamily(familyId: String, role: String = "EDITOR", accessMode: String = "ALL_FAMILY", memberAccess: List<FamilyMemberAccessConfig> = emptyList()) {
        // Same steps as shareListWithFriend but for a whole family. The defaults are role EDITOR,
        // access mode ALL_FAMILY and no per-member entries.
        viewModelScope.launch {
            val serverId = uiState.value.activeList?.serverId
            if (serverId == null) {
                shareErrorMessage.value = "Сначала синхронизируйте список с сервером"
                return@launch
            }
            isSharingLoading.value = true
            shareErrorMessage.value = null
            val result = sharedListRepository.shareListWithFamily(serverId, familyId, role, accessMode, memberAccess)
            when (result) {
                is AuthApiResult.Success -> {
                    isSharingLoading.value = false
                    showShareDialog.value = false
                    shareSuccessMessage.value = "Список открыт для семьи!"
                    refreshParticipants(serverId)
                }
                is AuthApiResult.Error -> {
                    isSharingLoading.value = false
                    shareErrorMessage.value = result.message
                }
                else -> {
                    isSharingLoading.value = false
                    shareErrorMessage.value = "Ошибка сети"
                }
            }
        }
    }

    fun updateFamilyAccess(accessMode: String, role: String = "EDITOR", memberAccess: List<FamilyMemberAccessConfig> = emptyList()) {
        viewModelScope.launch {
            val serverId = uiState.value.activeList?.serverId ?: return@launch
            // The family id comes from the fetched family share first, then from the id stored
            // with the list; without either, or without a server id, nothing happens.
            val familyId = uiState.value.activeListFamily?.familyId
                ?: uiState.value.activeList?.familyId
                ?: return@launch
            isSharingLoading.value = true
            shareErrorMessage.value = null
            val result = sharedListRepository.updateFamilyAccess(serverId, familyId, accessMode, role, memberAccess)
            when (result) {
                is AuthApiResult.Success -> {
                    isSharingLoading.value = false
                    // Unlike the share calls, success here leaves the share dialog open.
                    shareSuccessMessage.value = "Настройки семейного доступа сохранены"
                    refreshParticipants(serverId)
                }
                is AuthApiResult.Error -> {
                    isSharingLoading.value = false
                    shareErrorMessage.value = result.message
                }
                else -> {
                    isSharingLoading.value = false
                    shareErrorMessage.value = "Ошибка сети"
                }
            }
        }
    }

    fun updateFamilyRole(newRole: String) {
        viewModelScope.launch {
            // Uses the same family id lookup as updateFamilyAccess and leaves the loading flag
            // alone.
            val serverId = uiState.value.activeList?.serverId ?: return@launch
            val familyId = uiState.value.activeListFamily?.familyId
                ?: uiState.value.activeList?.familyId
                ?: return@launch
            val result = sharedListRepository.updateFamilyRole(serverId, familyId, newRole)
            when (result) {
                is AuthApiResult.Success -> refreshParticipants(serverId)
                is AuthApiResult.Error -> shareErrorMessage.value = result.message
                else -> shareErrorMessage.value = "Ошибка сети"
            }
        }
    }

    fun removeFamilyAccess() {
        viewModelScope.launch {
            val serverId = uiState.value.activeList?.serverId ?: return@launch
            val familyId = uiState.value.activeListFamily?.familyId
                ?: uiState.value.activeList?.familyId
                ?: return@launch
            val result = sharedListRepository.removeFamilyAccess(serverId, familyId)
            when (result) {
                is AuthApiResult.Success -> {
                    // The family share is cleared before the refresh so the UI drops it at once;
                    // the refresh then reloads it from the server.
                    activeListFamily.value = null
                    refreshParticipants(serverId)
                }
                is AuthApiResult.Error -> shareErrorMessage.value = result.message
                else -> shareErrorMessage.value = "Ошибка сети"
            }
        }
    }

    /**
     * dismissShareDialog clears only the error, so this is the only place the success message is
     * cleared.
     */
    fun clearShareMessages() {
        shareErrorMessage.value = null
        shareSuccessMessage.value = null
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a PurchasesViewModel, so it must only
         * be used where that class is requested; because of the unchecked cast, a mismatch fails
         * only where the result is used.
         */
        fun provideFactory(): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val app = PokupkiApp.getInstance()
                    return PurchasesViewModel(app.shoppingRepository, app.settingsRepository, app.sharedListRepository, app.friendRepository, app.familyRepository, app.authTokenStorage, app.syncEngine) as T
                }
            }
        }
    }
}
