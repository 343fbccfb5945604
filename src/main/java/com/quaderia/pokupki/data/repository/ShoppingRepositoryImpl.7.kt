package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.FrequentItemDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingItemEntity
import com.quaderia.pokupki.data.local.ShoppingListDao
import com.quaderia.pokupki.data.model.FrequentItem
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ShoppingRepositoryImpl(
    private val shoppingDao: ShoppingDao,
    private val shoppingListDao: ShoppingListDao,
    private val frequentItemDao: FrequentItemDao,
    private val photoStorageManager: PhotoStorageManager
) : ShoppingRepository {

    override suspend fun addFrequentItem(frequentItem: FrequentItem, targetListId: Long?) {
        // A null targetListId falls back to the default list, which is created if needed.
        val listId = targetListId ?: getOrCreateDefaultList().id
        val now = System.currentTimeMillis()
        val existingItem = shoppingDao.getActiveItemInList(listId, frequentItem.normalizedName)

        if (existingItem != null) {
            // A zero or negative lastQuantity still adds one. For example, quantity 2 with
            // lastQuantity 0 becomes 3.
            val newQty = existingItem.quantity + frequentItem.lastQuantity.coerceAtLeast(1)
            shoppingDao.update(existingItem.copy(
                quantity = newQty,
                updatedAt = now,
                sortOrder = now
            ))

            // Принудительный синк изменения обновленного количества
            val stableServerId = existingItem.serverId ?: UUID.randomUUID().toString()
            enqueueMutation(
                entityType = "ITEM",
                entityId = stableServerId,
                operation = "UPDATE",
                baseVersion = existingItem.version,
                payloadJson = buildJsonObject {
                    put("name", existingItem.name)
                    // The payload carries only the amount added, not the new total newQty, so the
                    // server receives an increment instead of an absolute quantity.
                    put("quantityDelta", frequentItem.lastQuantity.coerceAtLeast(1))
                }.toString()
            )
        } else {
            // The new item stores the path returned by copyPhoto, not the template's photoPath.
            val copiedPhotoPath = photoStorageManager.copyPhoto(frequentItem.photoPath)
            val stableServerId = UUID.randomUUID().toString()
            shoppingDao.insert(
                ShoppingItemEntity(
                    localId = 0,
                    serverId = stableServerId,
                    shoppingListId = listId,
                    categoryId = frequentItem.lastCategoryId,
                    name = frequentItem.displayName,
                    normalizedName = frequentItem.normalizedName,
                    quantity = frequentItem.lastQuantity.coerceAtLeast(1),
                    category = "",
                    photoPath = copiedPhotoPath,
                    isCompleted = false,
                    version = 1,
                    syncStatus = "PENDING_INSERT",
                    createdAt = now,
                    updatedAt = now,
                    sortOrder = now
                )
            )

            // Отправка мутации создания
            val localShoppingList = shoppingListDao.getListById(listId)
            val listServerId = localShoppingList?.serverId

            enqueueMutation(
                entityType = "ITEM",
                entityId = stableServerId,
                operation = "CREATE",
                baseVersion = 1,
                payloadJson = buildJsonObject {
                    // listId is left out when the list has no serverId yet.
                    listServerId?.let { put("listId", it) }
                    put("name", frequentItem.displayName)
                    put("quantity", frequentItem.lastQuantity.coerceAtLeast(1))
                    put("isCompleted", false)
                }.toString()
            )
        }

        val existingFrequent = frequentItemDao.getFrequentItem(frequentItem.normalizedName)
        // This is read before recordUsage changes the row. A row without a serverId counts as
        // never synced, so it is sent as CREATE with base version 1.
        val isNewFrequent = existingFrequent?.serverId == null
        val baseVersion =
            if (isNewFrequent) 1L else (existingFrequent?.version ?: 1L)

        frequentItemDao.recordUsage(
            normalizedName = frequentItem.normalizedName,
            displayName = frequentItem.displayName,
            quantity = frequentItem.lastQuantity.coerceAtLeast(1),
            category = frequentItem.lastCategory,
            categoryId = frequentItem.lastCategoryId,
            photoPath = frequentItem.photoPath,
            timestamp = now
        )

        // The row is re-read after recordUsage so the payload carries the updated usageCount and
        // lastQuantity. If no row exists, no mutation is queued.
        val freqEntity = frequentItemDao.getFrequentItem(frequentItem.normalizedName)
        val freqEntityNonNull = freqEntity ?: return
        val stableServerIdFreq = freqEntityNonNull.serverId ?: UUID.randomUUID().toString()

        enqueueMutation(
            entityType = "FREQUENT_ITEM",
            entityId = stableServerIdFreq,
            operation = if (isNewFrequent) "CREATE" else "UPDATE",
            baseVersion = baseVersion,
            payloadJson = buildJsonObject {
                put("displayName", freqEntityNonNull.displayName)
                put("normalizedName", freqEntityNonNull.normalizedName)
                put("usageCount", freqEntityNonNull.usageCount)
                put("lastQuantity", freqEntityNonNull.lastQuantity)
                put("lastCategory", freqEntityNonNull.lastCategory)
            }.toString()
        )
    }

    /**
     * The default list is resolved once, so every item goes to the same list.
     */
    override suspend fun addAllFrequentItems(items: List<FrequentItem>, targetListId: Long?) {
        val listId = targetListId ?: getOrCreateDefaultList().id
        for (item in items) {
            addFrequentItem(item, listId)
        }
    }

    override suspend fun removeFrequentItem(normalizedName: String) {
        val existingFrequent = frequentItemDao.getFrequentItem(normalizedName) ?: return

        existingFrequent.photoPath?.let {
            photoStorageManager.deleteFrequentTemplatePhoto(it)
        }

        val stableServerId = existingFrequent.serverId ?: UUID.randomUUID().toString()
        // The local row moves to version + 1, but the mutation is based on the version before
        // deletion. For example, version 3 is stored as 4 and sent with baseVersion 3.
        val nextVersion = existingFrequent.version + 1L

        // This is a soft delete. The row stays, flagged isDeleted and PENDING_DELETE, and keeps
        // the serverId the mutation uses.
        frequentItemDao.insertOrUpdate(
            existingFrequent.copy(
                serverId = stableServerId,
                version = nextVersion,
                syncStatus = "PENDING_DELETE",
                isDeleted = true
            )
        )

        enqueueMutation(
            entityType = "FREQUENT_ITEM",
            entityId = stableServerId,
            operation = "DELETE",
            baseVersion = existingFrequent.version,
            payloadJson = "{}"
        )
    }

}
