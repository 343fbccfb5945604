package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.FrequentItemDao
import com.quaderia.pokupki.data.local.toEntity
import com.quaderia.pokupki.data.model.FrequentItem
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ShoppingRepositoryImpl(
    private val frequentItemDao: FrequentItemDao
) : ShoppingRepository {

    // Restores a frequent item: reads the stored entry, keeps its server id and bumps its
    // version, saves the change locally, and queues the update for sync.
    override suspend fun restoreFrequentItem(frequentItem: FrequentItem) {
        val existing = frequentItemDao.getFrequentItem(frequentItem.normalizedName)
        // A missing stored entry gets a fresh random id, used for both the local row and the
        // queued mutation.
        val serverId = existing?.serverId ?: UUID.randomUUID().toString()
        // With no stored entry the base version is taken as 1, so the restored item is saved as
        // version 2.
        val baseVersion = existing?.version ?: 1L
        val newVersion = baseVersion + 1

        frequentItemDao.insertOrUpdate(
            frequentItem.toEntity().copy(
                serverId = serverId,
                version = newVersion,
                syncState = "PENDING_UPDATE",
                isDeleted = false
            )
        )

        // The mutation carries the version read before the bump, not newVersion.
        enqueueMutation(
            entityType = "FREQUENT_ITEM",
            entityId = serverId,
            operation = "UPDATE",
            baseVersion = baseVersion,
            payloadJson = buildJsonObject {
                put("displayName", frequentItem.displayName)
                put("normalizedName", frequentItem.normalizedName)
                put("usageCount", frequentItem.usageCount)
                put("lastQuantity", frequentItem.lastQuantity)
                put("lastCategory", frequentItem.lastCategory)
            }.toString()
        )
    }

}
