package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.CategoryDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingListDao
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ShoppingRepositoryImpl(
    private val shoppingDao: ShoppingDao,
    private val shoppingListDao: ShoppingListDao,
    private val categoryDao: CategoryDao,
    private val photoStorageManager: PhotoStorageManager
) : ShoppingRepository {

    override suspend fun clearAllItems() {
        // Collect photo paths first so the stored photos can be deleted along with the items
        val paths = shoppingDao.getAllPhotoPaths()
        shoppingDao.deleteAll()
        // Photos are removed only after the rows are deleted, so a failed delete leaves no row
        // pointing at a removed file.
        photoStorageManager.deletePhotos(paths)
    }

    override suspend fun moveItemToList(itemId: Long, targetListId: Long) {
        val currentTimestamp = System.currentTimeMillis()
        shoppingDao.updateItemList(itemId, targetListId, currentTimestamp)
    }

    override suspend fun copyItemToList(itemId: Long, targetListId: Long): Long {
        // A missing source item returns 0 and copies no photo and inserts nothing.
        val sourceItem = shoppingDao.getItemById(itemId) ?: return 0L
        val currentTimestamp = System.currentTimeMillis()

        // Copy the item's photo
        val newLocalPhotoPath = photoStorageManager.copyPhoto(sourceItem.photoPath)

        // Make sure the target list has a server id and is queued for creation before the item
        var targetList = shoppingListDao.getListById(targetListId)
        if (targetList != null) {
            // A list with no server id gets a fresh UUID, and its CREATE is queued before the
            // item's CREATE, so the item's listId names a list the queue creates first.
            if (targetList.serverId.isNullOrBlank()) {
                val newListServerId = UUID.randomUUID().toString()
                targetList = targetList.copy(
                    serverId = newListServerId,
                    syncState = "PENDING_INSERT"
                )
                shoppingListDao.update(targetList)

                val listPayloadObj = buildJsonObject {
                    targetList.title?.let { put("title", it) }
                    targetList.date?.let { put("date", it.toString()) }
                    targetList.location?.let { put("location", it) }
                }
                enqueueMutation("LIST", newListServerId, "CREATE", targetList.version, listPayloadObj.toString())
            } else if (targetList.syncState == "LOCAL_ONLY") {
                targetList = targetList.copy(syncState = "PENDING_INSERT")
                shoppingListDao.update(targetList)

                val listPayloadObj = buildJsonObject {
                    targetList.title?.let { put("title", it) }
                    targetList.date?.let { put("date", it.toString()) }
                    targetList.location?.let { put("location", it) }
                }
                // The serverId is non-blank here, because null or blank ids took the first branch.
                enqueueMutation("LIST", targetList.serverId!!, "CREATE", targetList.version, listPayloadObj.toString())
            }
        }
        // If the target list row is missing, this is null and the item payload omits listId.
        val targetListServerId = targetList?.serverId

        // Lookup remote ID of the source item's category for the categoryId sync payload
        val sourceCategory = categoryDao.getCategoryById(sourceItem.categoryId)
        val categoryServerId = sourceCategory?.serverId

        // Generate globally unique item serverId
        val newItemServerId = UUID.randomUUID().toString()

        // Insert a duplicate ShoppingItem row locally
        val duplicatedItem = sourceItem.copy(
            id = 0,
            serverId = newItemServerId,
            listId = targetListId,
            photoPath = newLocalPhotoPath,
            isCompleted = false,
            version = 1L,
            syncState = "PENDING_INSERT",
            createdAt = currentTimestamp,
            updatedAt = currentTimestamp,
            localUpdatedAt = currentTimestamp
        )
        val newLocalId = shoppingDao.insert(duplicatedItem)

        // Enqueue insert sync mutation
        val payloadObj = buildJsonObject {
            targetListServerId?.let { put("listId", it) }
            categoryServerId?.let { put("categoryId", it) }
            put("name", sourceItem.name)
            put("quantity", sourceItem.quantity)
            put("note", sourceItem.note)
            put("isCompleted", false)
            newLocalPhotoPath?.let {
                if (it.startsWith("http://", ignoreCase = true) ||
                    it.startsWith("https://", ignoreCase = true) ||
                    it.startsWith("/api/")
                ) {
                    put("photoUrl", it)
                } else {
                    put("localPhotoPath", it)
                }
            }
        }
        // The version 1 here matches the version written to the duplicated row.
        enqueueMutation("ITEM", newItemServerId, "CREATE", 1L, payloadObj.toString())

        return newLocalId
    }

}
