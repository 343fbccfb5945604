package com.quaderia.pokupki.data.local

import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface FrequentItemDao {
    fun getAllFrequentItems(): Flow<List<FrequentItemEntity>>

    suspend fun getFrequentItem(normalizedName: String): FrequentItemEntity?

    suspend fun getFrequentItemByServerId(serverId: String): FrequentItemEntity?

    suspend fun getLocalOnlyFrequentItems(): List<FrequentItemEntity>

    suspend fun insertOrUpdate(item: FrequentItemEntity)

    suspend fun delete(normalizedName: String)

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
        // A first use gives a count of 1; a stored count of 4 becomes 5.
        val newUsageCount = (existing?.usageCount ?: 0) + 1
        // A null photoPath keeps the stored photo instead of clearing it.
        val preservedPhoto = photoPath ?: existing?.photoPath
        // The stored server id is reused, so it stays the same across uses; a new UUID is made
        // only when none is stored.
        val serverId = existing?.serverId ?: UUID.randomUUID().toString()
        // Version rises by one per use. A row that already had a server id becomes PENDING_UPDATE;
        // otherwise it is PENDING_INSERT.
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
                syncStatus = if (existing?.serverId != null) "PENDING_UPDATE" else "PENDING_INSERT",
                isInFrequentList = false,
                lastUsedAt = timestamp
            )
        )
    }
}
