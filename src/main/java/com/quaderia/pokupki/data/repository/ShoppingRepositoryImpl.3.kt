package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.CategoryDao
import com.quaderia.pokupki.data.local.FrequentItemDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingListDao
import com.quaderia.pokupki.data.local.toEntity
import com.quaderia.pokupki.data.model.ShoppingItem
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.put

/**
 * Repository for shopping lists, items, categories and frequent items.
 *
 * saveItem stores a shopping item, gives its list and category a server id where
 * they have none, records the item in the frequent-item history if asked, and
 * queues the matching sync mutations.
 */
class ShoppingRepositoryImpl(
    private val shoppingDao: ShoppingDao,
    private val shoppingListDao: ShoppingListDao,
    private val categoryDao: CategoryDao,
    private val frequentItemDao: FrequentItemDao,
    private val photoStorageManager: PhotoStorageManager
) : ShoppingRepository {

    // ── ShoppingItem ─────────────────────────────────────────────────────────

    override suspend fun saveItem(item: ShoppingItem, recordHistory: Boolean): Long {
        var entity = item.toEntity()

        // Handle list reference
        val list = shoppingListDao.getListById(item.listId)
        var currentList = list
        if (list != null) {
            // A list with no server id gets one here and is queued as CREATE, so the item payload
            // can reference it.
            if (list.serverId == null || list.serverId.isBlank()) {
                val generatedServerId = UUID.randomUUID().toString()
                val updatedList = list.copy(serverId = generatedServerId, syncState = "PENDING_INSERT")
                shoppingListDao.update(updatedList)
                currentList = updatedList
                
                val payload = kotlinx.serialization.json.buildJsonObject {
                    list.title?.let { put("title", it) }
                    list.date?.let { put("date", it.toString()) }
                    list.location?.let { put("location", it) }
                }.toString()
                enqueueMutation("LIST", generatedServerId, "CREATE", list.version, payload)
            } else if (list.syncState == "LOCAL_ONLY") {
                val updatedList = list.copy(syncState = "PENDING_INSERT")
                shoppingListDao.update(updatedList)
                currentList = updatedList
                
                val payload = kotlinx.serialization.json.buildJsonObject {
                    list.title?.let { put("title", it) }
                    list.date?.let { put("date", it.toString()) }
                    list.location?.let { put("location", it) }
                }.toString()
                enqueueMutation("LIST", list.serverId, "CREATE", list.version, payload)
            }
        }
        // Taken from the updated copy, so a newly generated id is the one sent with the item.
        val finalListServerId = currentList?.serverId

        // Handle category reference
        val category = categoryDao.getCategoryById(item.categoryId)
        var currentCategory = category
        if (category != null) {
            if (category.serverId == null || category.serverId.isBlank()) {
                val isDefaultMatch = category.isDefault
                val generatedServerId = if (isDefaultMatch) {
                    // Default categories get a name-based UUID, so the same default name always
                    // maps to the same server id; other categories get a random one.
                    java.util.UUID.nameUUIDFromBytes("default_category_${category.name}".toByteArray()).toString()
                } else {
                    UUID.randomUUID().toString()
                }
                val updatedCategory = category.copy(serverId = generatedServerId)
                categoryDao.update(updatedCategory)
                currentCategory = updatedCategory
            }
        }
        val finalCategoryServerId = currentCategory?.serverId

        // An id of 0 means the item has not been inserted yet.
        val newItemId = if (item.id != 0L) {
            val oldItem = shoppingDao.getItemById(item.id)
            // The old photo file is deleted whenever the path changes, including when the new path
            // is null.
            oldItem?.photoPath?.let { oldPath ->
                if (oldPath != item.photoPath) {
                    photoStorageManager.deletePhoto(oldPath)
                }
            }
            
            // Find or generate serverId
            val targetServerId = oldItem?.serverId ?: UUID.randomUUID().toString()
            
            // Change against the stored quantity, e.g. stored 2 and new 5 gives 3. With no stored
            // row the delta is 0.
            val quantityDelta = item.quantity - (oldItem?.quantity ?: item.quantity)
            entity = entity.copy(
                serverId = targetServerId,
                version = (oldItem?.version ?: 1L) + 1L,
                syncState = "PENDING_UPDATE"
            )
            
            shoppingDao.update(entity)
            
            val payload = kotlinx.serialization.json.buildJsonObject {
                finalListServerId?.let { put("listId", it) }
                finalCategoryServerId?.let { put("categoryId", it) }
                put("name", item.name)
                put("quantityDelta", quantityDelta)
                put("note", item.note)
                put("isCompleted", item.isCompleted)
                
                val path = item.photoPath
                if (path != null) {
                    // Paths with these prefixes go out as photoUrl; anything else is sent as
                    // localPhotoPath.
                    if (path.startsWith("http://", ignoreCase = true) || 
                        path.startsWith("https://", ignoreCase = true) || 
                        path.startsWith("/api/", ignoreCase = true) || 
                        path.startsWith("api/", ignoreCase = true)) {
                        put("photoUrl", path)
                    } else {
                        put("localPhotoPath", path)
                    }
                } else if (oldItem?.photoPath != null) {
                    // An explicit null is sent only when the old row had a photo and the item now
                    // has none. When neither has one, the key is left out.
                    put("photoUrl", JsonNull)
                }
            }.toString()
            
            // The base version is the stored version before the bump, e.g. stored 3 gives row
            // version 4 and base 3.
            enqueueMutation("ITEM", targetServerId, "UPDATE", oldItem?.version ?: 1L, payload)
            item.id
        } else {
            val targetServerId = UUID.randomUUID().toString()
            entity = entity.copy(
                serverId = targetServerId,
                version = 1L,
                syncState = "PENDING_INSERT"
            )
            val newId = shoppingDao.insert(entity)
            
            val payload = kotlinx.serialization.json.buildJsonObject {
                finalListServerId?.let { put("listId", it) }
                finalCategoryServerId?.let { put("categoryId", it) }
                put("name", item.name)
                put("quantity", item.quantity)
                put("note", item.note)
                put("isCompleted", item.isCompleted)
                
                item.photoPath?.let { path ->
                    if (path.startsWith("http://", ignoreCase = true) || 
                        path.startsWith("https://", ignoreCase = true) || 
                        path.startsWith("/api/")) {
                        put("photoUrl", path)
                    } else {
                        put("localPhotoPath", path)
                    }
                }
            }.toString()
            
            enqueueMutation("ITEM", targetServerId, "CREATE", 1L, payload)
            newId
        }

        if (recordHistory) {
            // The history key ignores case and outer spaces, e.g. "  Milk " becomes "milk".
            val normalizedName = item.name.trim().lowercase()
            val savedTemplatePhotoPath = photoStorageManager.saveFrequentTemplatePhoto(item.photoPath)
            // Falls back to looking up the category by id when the item carries none, and then to
            // "Другое".
            val catName = item.category?.name ?: categoryDao.getCategoryById(item.categoryId)?.name

            val oldEntityBeforeUsage = frequentItemDao.getFrequentItem(normalizedName)
            // Read before recordUsage changes the row. A row without a server id counts as new, so
            // it is sent as CREATE with base version 1.
            val isNew = oldEntityBeforeUsage?.serverId == null
            
            frequentItemDao.recordUsage(
                normalizedName = normalizedName,
                displayName = item.name.trim(),
                quantity = item.quantity,
                category = catName ?: "Другое",
                categoryId = item.categoryId,
                photoPath = savedTemplatePhotoPath,
                timestamp = System.currentTimeMillis()
            )
            
            // Retrieve entity after usage updates to get cumulative stats
            val updatedEntity = frequentItemDao.getFrequentItem(normalizedName)
            // Falls back to a random id when the stored row has no server id.
            val targetServerId = updatedEntity?.serverId ?: UUID.randomUUID().toString()
            
            val payload = kotlinx.serialization.json.buildJsonObject {
                put("displayName", item.name.trim())
                put("normalizedName", normalizedName)
                put("usageCount", updatedEntity?.usageCount ?: 1)
                put("lastQuantity", item.quantity)
                put("lastCategory", catName ?: "Другое")
            }.toString()
            
            val operation = if (isNew || oldEntityBeforeUsage == null) "CREATE" else "UPDATE"
            val baseVersion = if (isNew || oldEntityBeforeUsage == null) 1L else oldEntityBeforeUsage.version
            
            enqueueMutation("FREQUENT_ITEM", targetServerId, operation, baseVersion, payload)
        }

        return newItemId
    }

}
