/*
 * Bundles everything the purchases screen shows into one immutable value: lists and items, filter
 * settings, sharing and family data, and dialog flags. Every property has a default, so an empty
 * state starts as not loading, with no active list and the owner role. Two computed flags read the
 * role string and are recomputed on each access.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto

/**
 * Being a data class, a changed state comes from copy, and equality compares every property. The
 * counts are stored values of their own and are not computed from the item lists.
 */
data class PurchasesUiState(
    val activeList: ShoppingList? = null,
    val allLists: List<ShoppingList> = emptyList(),
    val categories: List<Category> = emptyList(),
    val items: List<ShoppingItem> = emptyList(),
    val incompleteItems: List<ShoppingItem> = emptyList(),
    val completedItems: List<ShoppingItem> = emptyList(),
    val groupedItems: Map<String, List<ShoppingItem>> = emptyMap(),
    val groupByCategory: Boolean = false,
    val totalCount: Int = 0,
    val completedCount: Int = 0,
    val searchQuery: String = "",
    val selectedCategory: String = "Все",
    val showCompleted: Boolean = true,
    val confirmDelete: Boolean = true,
    val vibrateOnCheck: Boolean = true,
    val isLoading: Boolean = false,
    val pendingDeleteItem: ShoppingItem? = null,
    val activeListRole: String = "OWNER",
    val activeListParticipants: List<ListParticipantDto> = emptyList(),
    val incomingInvitations: List<ListShareInvitationDto> = emptyList(),
    val friendsList: List<FriendshipDto> = emptyList(),
    val isSharingLoading: Boolean = false,
    val shareErrorMessage: String? = null,
    val shareSuccessMessage: String? = null,
    val showShareDialog: Boolean = false,
    val showParticipantsDialog: Boolean = false,
    val myFamily: FamilyEntity? = null,
    val myFamilyMembers: List<FamilyMemberEntity> = emptyList(),
    val activeListFamily: ListFamilyDto? = null
) {
    /**
     * The comparison ignores case, so "viewer" also counts. Any role other than viewer or owner
     * makes both flags false.
     */
    val isReadOnly: Boolean get() = activeListRole.equals("VIEWER", ignoreCase = true)
    /**
     * With the default role "OWNER", a fresh state is owner and not read-only.
     */
    val isOwner: Boolean get() = activeListRole.equals("OWNER", ignoreCase = true)
}
