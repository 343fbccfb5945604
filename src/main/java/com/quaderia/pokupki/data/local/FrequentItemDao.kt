/*
 * Room access to frequently used items keyed by normalized name, each row carrying a server id,
 * version and sync state; recordUsage reads the current row and writes its replacement through
 * insertOrUpdate.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface FrequentItemDao {
    /**
     * Soft-deleted items are hidden; the most used come first.
     */
    @Query("SELECT * FROM frequent_items WHERE isDeleted = 0 ORDER BY usageCount DESC, lastUsedAt DESC")
    fun getAllFrequentItems(): Flow<List<FrequentItemEntity>>

    /**
     * Unlike the list query, this does not skip soft-deleted rows.
     */
    @Query("SELECT * FROM frequent_items WHERE normalizedName = :normalizedName")
    suspend fun getFrequentItem(normalizedName: String): FrequentItemEntity?

    @Query("SELECT * FROM frequent_items WHERE serverId = :serverId LIMIT 1")
    suspend fun getFrequentItemByServerId(serverId: String): FrequentItemEntity?

    @Query("SELECT * FROM frequent_items WHERE syncState = 'LOCAL_ONLY'")
    suspend fun getLocalOnlyFrequentItems(): List<FrequentItemEntity>

    /**
     * REPLACE rewrites the whole row, so any constructor field a caller omits takes its default,
     * not the stored value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(item: FrequentItemEntity)

    /**
     * Removes the row outright instead of setting isDeleted.
     */
    @Query("DELETE FROM frequent_items WHERE normalizedName = :normalizedName")
    suspend fun delete(normalizedName: String)

    @Query("DELETE FROM frequent_items")
    suspend fun deleteAll()

    /**
     * Bumps the usage count of an item, keeping its existing photo and server id,
     * and marks it as pending sync.
     */
    suspend fun recordUsage(
        normalizedName: String,
        displayName: String,
        quantity: Int,
        category: String,
        categoryId: Long,
        photoPath: String? = null,
        timestamp: Long
    ) {
        val existing = getFrequentItem(normalizedName)
        // A first use gives count 1 and version 1; an item at count 3, version 2 becomes count 4,
        // version 3.
        val newUsageCount = (existing?.usageCount ?: 0) + 1
        // A new photo path wins; null keeps the stored one.
        val preservedPhoto = photoPath ?: existing?.photoPath
        // A row without a server id gets a fresh UUID and PENDING_INSERT; only rows that already
        // had one become PENDING_UPDATE.
        val serverId = existing?.serverId ?: UUID.randomUUID().toString()
        insertOrUpdate(
            FrequentItemEntity(
                normalizedName = normalizedName,
                serverId = serverId,
                displayName = displayName,
                usageCount = newUsageCount,
                lastQuantity = quantity,
                lastCategory = category,
                lastCategoryId = categoryId,
                photoPath = preservedPhoto,
                version = (existing?.version ?: 0L) + 1,
                syncState = if (existing?.serverId != null) "PENDING_UPDATE" else "PENDING_INSERT",
                lastUsedAt = timestamp
            )
        )
    }
}
