package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingItemEntity
import com.quaderia.pokupki.data.local.toEntity
import com.quaderia.pokupki.data.model.ShoppingItem
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Delete and completion-toggle operations update the local database and queue
// the matching sync mutations and photo clean-up.
class ShoppingRepositoryImpl(
    private val shoppingDao: ShoppingDao,
    private val photoStorageManager: PhotoStorageManager,
    private val authTokenStorage: AuthTokenStorage? = null,
) : ShoppingRepository {

    override suspend fun toggleItemCompletion(id: Long, isCompleted: Boolean) {
        val entity = shoppingDao.getItemById(id)
        val now = System.currentTimeMillis()
        // completedBy and completedAt are set only when completing; un-completing clears both to
        // null.
        val userId = authTokenStorage?.getUserId().takeIf { isCompleted }
        val at = if (isCompleted) now else null
        shoppingDao.updateCompletion(id, isCompleted, userId, at, now)

        if (entity != null) {
            // Generate serverId if missing (for local-only items)
            val effectiveServerId = entity.serverId ?: UUID.randomUUID().toString()
            if (entity.serverId == null) {
                // The full-row update replaces every column with this copy, so the completion
                // fields are repeated here; copying the pre-toggle entity alone would undo
                // updateCompletion.
                shoppingDao.update(entity.copy(
                    serverId = effectiveServerId,
                    isCompleted = isCompleted,
                    completedBy = userId,
                    completedAt = at,
                    updatedAt = now,
                ))
            }

            // Enqueue unified sync mutation
            val payload = buildJsonObject {
                put("isCompleted", isCompleted)
            }.toString()
            // The version sent is the one read before this toggle.
            enqueueMutation("ITEM", effectiveServerId, "UPDATE", entity.version, payload)
        }
    }

    override suspend fun deleteItem(item: ShoppingItem) {
        // The row is read before deleting so its serverId and version are still available for the
        // mutation.
        val entity = shoppingDao.getItemById(item.id)
        shoppingDao.delete(item.toEntity())
        photoStorageManager.deletePhoto(item.photoPath)

        // Unified sync queue delete mutation
        if (entity != null && entity.serverId != null) {
            // Rows without a serverId are local-only and queue no DELETE.
            enqueueMutation("ITEM", entity.serverId, "DELETE", entity.version, "{}")
        }
    }

    override suspend fun deleteItemById(id: Long) {
        // An unknown id returns without queuing anything or touching photos.
        val entity = shoppingDao.getItemById(id) ?: return
        shoppingDao.deleteById(id)
        photoStorageManager.deletePhoto(entity.photoPath)

        // Unified sync queue delete mutation
        if (entity.serverId != null) {
            enqueueMutation("ITEM", entity.serverId, "DELETE", entity.version, "{}")
        }
    }

    override suspend fun deleteCompletedItems() {
        val completedEntities = shoppingDao.getAllCompletedItems()
        for (entity in completedEntities) {
            if (entity.serverId != null) {
                enqueueMutation("ITEM", entity.serverId, "DELETE", entity.version, "{}")
            }
        }
        
        // Mutations are queued and photo paths are read before deleteCompleted, because after it
        // neither query finds those rows.
        val photoPaths = shoppingDao.getCompletedPhotoPaths()
        shoppingDao.deleteCompleted()
        photoStorageManager.deletePhotos(photoPaths)
    }

    override suspend fun deleteCompletedItemsByList(listId: Long) {
        val completedEntities = shoppingDao.getCompletedItemsByListId(listId)
        for (entity in completedEntities) {
            if (entity.serverId != null) {
                enqueueMutation("ITEM", entity.serverId, "DELETE", entity.version, "{}")
            }
        }

        val photoPaths = shoppingDao.getCompletedPhotoPathsByListId(listId)
        shoppingDao.deleteCompletedByListId(listId)
        photoStorageManager.deletePhotos(photoPaths)
    }

}
