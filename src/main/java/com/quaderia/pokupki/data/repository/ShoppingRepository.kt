/*
 * Declares the local storage contract for shopping items, categories, frequent items and shopping
 * lists, which are either dated or undated. Items, categories, frequent items and lists are
 * exposed as Flows to observe, and writes and one-off lookups are suspend functions. Lists are
 * addressed by a Long id, but they can also be looked up by a String serverId or by a date.
 * Sharing metadata can be written back through either of these ids.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface ShoppingRepository {
    val shoppingItems: Flow<List<ShoppingItem>>
    val categories: Flow<List<Category>>
    val frequentItems: Flow<List<FrequentItem>>
    /**
     * targetListId is optional here and in addFrequentItem, so callers may leave out the target
     * list.
     */
    suspend fun addAllFrequentItems(items: List<FrequentItem>, targetListId: Long? = null)
    suspend fun addFrequentItem(frequentItem: FrequentItem, targetListId: Long? = null)
    suspend fun restoreFrequentItem(frequentItem: FrequentItem)
    suspend fun deleteItem(item: ShoppingItem)
    /**
     * recordHistory defaults to true, so a caller must pass false explicitly to save without it.
     */
    suspend fun saveItem(item: ShoppingItem, recordHistory: Boolean = true): Long
    suspend fun saveCategory(category: Category): Long
    /**
     * Callers must supply a replacement id along with the category being deleted;
     * getItemCountByCategoryId can tell them beforehand whether any items belong to it.
     */
    suspend fun deleteCategory(categoryId: Long, replacementCategoryId: Long)
    suspend fun getItemById(id: Long): ShoppingItem?
    suspend fun getItemCountByCategoryId(categoryId: Long): Int
    suspend fun getCategoryById(id: Long): Category?
    suspend fun clearAllItems()
    suspend fun deleteItemById(id: Long)
    /**
     * This search is not limited to one list; findActiveItemInList narrows the same search by
     * listId.
     */
    suspend fun findActiveItemByName(name: String): ShoppingItem?
    suspend fun findActiveItemInList(listId: Long, name: String): ShoppingItem?
    suspend fun toggleItemCompletion(id: Long, isCompleted: Boolean)
    suspend fun deleteCompletedItems()
    /**
     * Takes only a normalized name, not a whole FrequentItem as restoreFrequentItem does.
     */
    suspend fun removeFrequentItem(normalizedName: String)
    
    // List-based methods
    val shoppingLists: Flow<List<ShoppingList>>
    /**
     * Not a suspend function; it returns a Flow of the items in one list, selected by id.
     */
    fun getShoppingItemsByList(listId: Long): Flow<List<ShoppingItem>>
    /**
     * Null for a missing or deleted list, like the serverId and date lookups below.
     */
    suspend fun getListById(id: Long): ShoppingList?
    suspend fun getListByServerId(serverId: String): ShoppingList?
    suspend fun getUndatedList(): ShoppingList?
    suspend fun getListByDate(date: LocalDate): ShoppingList?
    suspend fun saveShoppingList(list: ShoppingList): Long
    suspend fun deleteShoppingList(listId: Long)
    /**
     * The serverId variant below takes the same values, plus optional familyId and familyName that
     * default to null.
     */
    suspend fun updateListSharingMetadata(
        listId: Long,
        role: String,
        isShared: Boolean,
        participantCount: Int,
    )
    suspend fun updateListSharingMetadataByServerId(
        serverId: String,
        role: String,
        isShared: Boolean,
        participantCount: Int,
        familyId: String? = null,
        familyName: String? = null,
    )
    /**
     * Unlike the other list lookups, this returns a non-null ShoppingList.
     */
    suspend fun getOrCreateDefaultList(): ShoppingList
    /**
     * newDate and newTitle default to null, so a caller can duplicate a list without changing
     * either.
     */
    suspend fun duplicateList(sourceListId: Long, newDate: LocalDate? = null, newTitle: String? = null): Long
    suspend fun copyItemToList(itemId: Long, targetListId: Long): Long
    /**
     * Returns nothing, whereas copyItemToList returns a Long.
     */
    suspend fun moveItemToList(itemId: Long, targetListId: Long)
    /**
     * The list-scoped counterpart of deleteCompletedItems, which takes no list id.
     */
    suspend fun deleteCompletedItemsByList(listId: Long)
}
