/*
 * Room access to the shopping_items table: Flow queries that emit the sorted items again whenever
 * the table changes, and suspend calls for single lookups, bulk updates and deletes. Duplicate
 * lookups match on normalizedName among items not yet completed, so callers must pass the
 * already-normalized form. Each photo-path query selects the paths of rows that a matching delete
 * removes, so those paths have to be read before the delete runs.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ShoppingDao {
    // --- Items ---
    @Query("SELECT * FROM shopping_items ORDER BY isCompleted ASC, updatedAt DESC")
    fun getAllItems(): Flow<List<ShoppingItemEntity>>

    /**
     * Sorting by isCompleted ASC puts open items (0) ahead of bought ones (1), and within each
     * group the most recently changed item comes first; the Flow emits again after any write to
     * shopping_items.
     */
    @Query("SELECT * FROM shopping_items WHERE listId = :listId ORDER BY isCompleted ASC, updatedAt DESC")
    fun getItemsByListId(listId: Long): Flow<List<ShoppingItemEntity>>

    @Query("SELECT * FROM shopping_items WHERE id = :id")
    suspend fun getItemById(id: Long): ShoppingItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ShoppingItemEntity): Long

    @Update
    suspend fun update(item: ShoppingItemEntity)

    @Delete
    suspend fun delete(item: ShoppingItemEntity)

    /**
     * Returns the oldest open item with this normalizedName in any list, or null; completed items
     * are ignored, so a bought item is not found as a duplicate. The argument is compared as is,
     * so it must already be trimmed and lowercased the way toEntity does it, e.g. " Milk " becomes
     * "milk".
     */
    @Query("SELECT * FROM shopping_items WHERE normalizedName = :normalizedName AND isCompleted = 0 ORDER BY createdAt ASC LIMIT 1")
    suspend fun getActiveItemByNormalizedName(normalizedName: String): ShoppingItemEntity?

    @Query("SELECT * FROM shopping_items WHERE listId = :listId AND normalizedName = :normalizedName AND isCompleted = 0 ORDER BY createdAt ASC LIMIT 1")
    suspend fun getActiveItemInList(listId: Long, normalizedName: String): ShoppingItemEntity?

    @Query("SELECT COUNT(*) FROM shopping_items WHERE listId = :listId AND isCompleted = 0")
    suspend fun getActiveItemCountByListId(listId: Long): Int

    /**
     * Moves one item to another list by changing only listId and updatedAt; whether the target
     * list exists is not checked here.
     */
    @Query("UPDATE shopping_items SET listId = :targetListId, updatedAt = :updatedAt WHERE id = :itemId")
    suspend fun updateItemList(itemId: Long, targetListId: Long, updatedAt: Long)

    // Удаление купленных пачкой
    @Query("DELETE FROM shopping_items WHERE listId = :listId AND isCompleted = 1")
    suspend fun deleteCompletedByListId(listId: Long)

    /**
     * Paths of every item in the list that has a photo, bought or not; these are the rows that
     * deleteByListId removes.
     */
    @Query("SELECT photoPath FROM shopping_items WHERE listId = :listId AND photoPath IS NOT NULL")
    suspend fun getPhotoPathsByListId(listId: Long): List<String?>

    @Query("SELECT * FROM shopping_items WHERE listId = :listId AND isCompleted = 1")
    suspend fun getCompletedItemsByListId(listId: Long): List<ShoppingItemEntity>

    @Query("SELECT photoPath FROM shopping_items WHERE listId = :listId AND isCompleted = 1 AND photoPath IS NOT NULL")
    suspend fun getCompletedPhotoPathsByListId(listId: Long): List<String?>

    @Query("SELECT photoPath FROM shopping_items WHERE isCompleted = 1 AND photoPath IS NOT NULL")
    suspend fun getCompletedPhotoPaths(): List<String?>

    /**
     * Sets or clears completion in a single statement; version and syncState keep their values.
     */
    @Query("UPDATE shopping_items SET isCompleted = :isCompleted, completedByUserId = :completedByUserId, completedAt = :completedAt, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateCompletion(id: Long, isCompleted: Boolean, completedByUserId: String?, completedAt: Long?, updatedAt: Long)

    @Query("SELECT * FROM shopping_items WHERE isCompleted = 1")
    suspend fun getAllCompletedItems(): List<ShoppingItemEntity>

    @Query("DELETE FROM shopping_items WHERE isCompleted = 1")
    suspend fun deleteCompleted()

    @Query("SELECT COUNT(*) FROM shopping_items WHERE categoryId = :categoryId")
    suspend fun getItemCountByCategoryId(categoryId: Long): Int

    @Query("UPDATE shopping_items SET categoryId = :newCategoryId WHERE categoryId = :oldCategoryId")
    suspend fun reassignCategory(oldCategoryId: Long, newCategoryId: Long)

    @Query("DELETE FROM shopping_items WHERE listId = :listId")
    suspend fun deleteByListId(listId: Long)

    @Query("DELETE FROM shopping_items WHERE id = :id")
    suspend fun deleteById(id: Long)

    // Очистка всех товаров
    @Query("DELETE FROM shopping_items")
    suspend fun deleteAll()

    @Query("SELECT photoPath FROM shopping_items WHERE photoPath IS NOT NULL")
    suspend fun getAllPhotoPaths(): List<String>

    @Query("SELECT * FROM shopping_items WHERE syncState = 'LOCAL_ONLY'")
    suspend fun getLocalOnlyItems(): List<ShoppingItemEntity>

    @Query("SELECT * FROM shopping_items WHERE serverId = :serverId LIMIT 1")
    suspend fun getItemByServerId(serverId: String): ShoppingItemEntity?

    @Query("UPDATE shopping_items SET photoPath = :photoPath WHERE serverId = :serverId")
    suspend fun updatePhotoPathByServerId(serverId: String, photoPath: String?)
}
