/*
 * Room access to the categories table, where most reads skip rows flagged isDeleted and the
 * serverId and LOCAL_ONLY lookups return flagged rows too. getAllCategories emits again whenever
 * the table changes, while getAllCategoriesList returns one snapshot in the same order. Both
 * inserts use REPLACE, so a clash on id or on the unique name deletes the old row and writes the
 * new one.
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
interface CategoryDao {
    /**
     * Rows with equal sortOrder fall back to name order, so sortOrder 0 "Bread" comes before
     * sortOrder 0 "Milk".
     */
    @Query("SELECT * FROM categories WHERE isDeleted = 0 ORDER BY sortOrder, name")
    fun getAllCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE isDeleted = 0 ORDER BY sortOrder, name")
    suspend fun getAllCategoriesList(): List<CategoryEntity>

    /**
     * Returns null for a row flagged isDeleted even when the id exists.
     */
    @Query("SELECT * FROM categories WHERE id = :id AND isDeleted = 0")
    suspend fun getCategoryById(id: Long): CategoryEntity?

    @Query("SELECT * FROM categories WHERE name = :name AND isDeleted = 0 LIMIT 1")
    suspend fun getCategoryByName(name: String): CategoryEntity?

    @Query("SELECT * FROM categories WHERE serverId = :serverId LIMIT 1")
    suspend fun getCategoryByServerId(serverId: String): CategoryEntity?

    @Query("SELECT * FROM categories WHERE syncState = 'LOCAL_ONLY' ORDER BY createdAt")
    suspend fun getLocalOnlyCategories(): List<CategoryEntity>

    @Query("SELECT COUNT(*) FROM categories WHERE isDeleted = 0")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(categories: List<CategoryEntity>)

    // Brings back default categories that were marked as deleted
    @Query("UPDATE categories SET isDeleted = 0 WHERE isDefault = 1")
    suspend fun restoreDefaultCategories()

    /**
     * An id of 0 lets Room generate a new id; the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(category: CategoryEntity): Long

    @Update
    suspend fun update(category: CategoryEntity)

    @Delete
    suspend fun delete(category: CategoryEntity)

    /**
     * This removes the row outright, unlike the isDeleted flag.
     */
    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Soft-deleted custom rows are removed as well.
     */
    @Query("DELETE FROM categories WHERE isDefault = 0")
    suspend fun deleteAllCustom()
}
