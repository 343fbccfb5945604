/*
 * Moves rows that exist only on the device into the cloud sync pipeline. Inside one Room
 * transaction it walks five kinds of entity in a fixed order: lists, categories, items, frequent
 * items and loyalty cards. Each promoted row keeps its serverId or gets a random UUID, is marked
 * PENDING_INSERT, and gets a CREATE entry in the sync queue. That entry's JSON payload carries the
 * ID, version and isDeleted flag. Items are handled after lists and categories so they can read
 * the server IDs just written. Once the transaction finishes, a single debounced sync is requested
 * when anything was queued.
 */
package com.quaderia.pokupki.data.sync

import androidx.room.withTransaction
import com.quaderia.pokupki.data.local.ShoppingDatabase
import com.quaderia.pokupki.data.local.SyncQueueEntity
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handles merging local data with the cloud on first authentication.
 * Runs in a single transaction and uses serverId / version fields.
 */
class FirstLoginMergeManager(
    private val database: ShoppingDatabase,
    private val syncEngine: SyncEngine
) {
    /**
     * Upgrades local LOCAL_ONLY entities to PENDING_INSERT, assigning
     * server IDs and queuing them for creation on the cloud.
     * Returns the number of queued entities.
     */
    suspend fun mergeLocalData(): Int {
        // Incremented only when a CREATE entry is queued; the serverId backfill for default
        // categories in step 3 is not counted.
        var mutations = 0

        // The reads, row updates and enqueues share one transaction. If any call throws,
        // everything rolls back, so no row is left marked PENDING_INSERT without its queue entry.
        database.withTransaction {
            // 1. Merge LOCAL_ONLY Shopping Lists
            val localLists = database.shoppingListDao().getLocalOnlyLists()
            for (list in localLists) {
                // The number of active items decides whether an untitled list is worth uploading.
                val itemCount = database.shoppingDao().getActiveItemCountByListId(list.id)
                // A list is skipped only when it has no title and zero active items. For example,
                // a null title with 0 active items leaves the list LOCAL_ONLY and unqueued, while
                // a null title with 3 active items gets queued.
                if (list.title != null || itemCount != 0) {
                    // An existing serverId is kept, so an ID already known to other rows stays
                    // stable; only a missing one gets a fresh random UUID.
                    val serverId = list.serverId ?: UUID.randomUUID().toString()
                    database.shoppingListDao().update(
                        list.copy(
                            serverId = serverId,
                            syncState = "PENDING_INSERT"
                        )
                    )
                    
                    // Null title, date and location are left out of the payload rather than
                    // written as JSON null; the date is sent in its toString form.
                    val payload = buildJsonObject {
                        put("id", serverId)
                        list.title?.let { put("title", it) }
                        list.date?.let { put("date", it.toString()) }
                        list.location?.let { put("location", it) }
                        put("version", list.version)
                        put("isDeleted", list.isDeleted)
                    }.toString()
                    
                    // Each queue entry gets a fresh clientMutationId. entityId is the server ID, not the
                    // local row id.
                    database.syncQueueDao().enqueue(
                        SyncQueueEntity(
                            clientMutationId = UUID.randomUUID().toString(),
                            entityType = "LIST",
                            entityId = serverId,
                            operation = "CREATE",
                            baseVersion = list.version,
                            payloadJson = payload
                        )
                    )
                    mutations++
                }
            }

            // 2. Merge LOCAL_ONLY Categories
            val localCategories = database.categoryDao().getLocalOnlyCategories()
            for (category in localCategories) {
                // Only a default category still at version 1 is skipped. A non-default category is
                // always queued, and so is a default one whose version differs from 1, for example
                // version 2 after an edit.
                if (!category.isDefault || category.version != 1L) {
                    val serverId = category.serverId ?: UUID.randomUUID().toString()
                    database.categoryDao().update(
                        category.copy(
                            serverId = serverId,
                            syncState = "PENDING_INSERT"
                        )
                    )
                    
                    val payload = buildJsonObject {
                        put("id", serverId)
                        put("name", category.name)
                        put("icon", category.icon)
                        put("sortOrder", category.sortOrder)
                        put("version", category.version)
                        put("isDeleted", category.isDeleted)
                    }.toString()
                    
                    database.syncQueueDao().enqueue(
                        SyncQueueEntity(
                            clientMutationId = UUID.randomUUID().toString(),
                            entityType = "CATEGORY",
                            entityId = serverId,
                            operation = "CREATE",
                            baseVersion = category.version,
                            payloadJson = payload
                        )
                    )
                    mutations++
                }
            }

            // 3. Merge LOCAL_ONLY Shopping Items
            val localItems = database.shoppingDao().getLocalOnlyItems()
            for (item in localItems) {
                // Items have no filter, so every LOCAL_ONLY item is queued, including those in
                // lists that step 1 skipped.
                val serverId = item.serverId ?: UUID.randomUUID().toString()
                
                // Fetch parent list's server ID
                val parentList = database.shoppingListDao().getListById(item.listId)
                // Step 1 ran earlier in the same transaction, so a promoted list already returns
                // its new serverId here. A list skipped there without a serverId, or a missing
                // list, gives null, and the payload then has no listId.
                val parentServerId = parentList?.serverId
                
                // Resolve category server ID; a default category without one gets a name-based ID
                val category = database.categoryDao().getCategoryById(item.categoryId)
                // A category with a serverId keeps it. A default category without one gets a
                // name-based UUID, so the same name always yields the same ID. It is saved without
                // changing syncState. Any other category without a serverId, or a missing
                // category, leaves categoryId out of the payload.
                val resolvedCategoryServerId = category?.serverId ?: if (category?.isDefault == true) {
                    // Generate stable UUID based on name mapping for default categories
                    val defaultStableId = UUID.nameUUIDFromBytes(
                        "default_category_${category.name}".toByteArray()
                    ).toString()
                    // This row write is not queued and does not change mutations. A later item in
                    // the same category finds the stored serverId and takes the first branch
                    // instead of writing again.
                    database.categoryDao().update(category.copy(serverId = defaultStableId))
                    defaultStableId
                } else null
                
                database.shoppingDao().update(
                    item.copy(
                        serverId = serverId,
                        syncState = "PENDING_INSERT"
                    )
                )
                
                val payload = buildJsonObject {
                    put("id", serverId)
                    parentServerId?.let { put("listId", it) }
                    resolvedCategoryServerId?.let { put("categoryId", it) }
                    put("name", item.name)
                    put("normalizedName", item.normalizedName)
                    put("quantity", item.quantity)
                    put("note", item.note)
                    item.photoPath?.let { path ->
                        if (path.startsWith("http://", ignoreCase = true) ||
                            path.startsWith("https://", ignoreCase = true) ||
                            path.startsWith("/api/")
                        ) {
                            put("photoUrl", path)
                        } else {
                            put("localPhotoPath", path)
                        }
                    }
                    put("isCompleted", item.isCompleted)
                    put("version", item.version)
                    put("isDeleted", item.isDeleted)
                }.toString()
                
                database.syncQueueDao().enqueue(
                    SyncQueueEntity(
                        clientMutationId = UUID.randomUUID().toString(),
                        entityType = "ITEM",
                        entityId = serverId,
                        operation = "CREATE",
                        baseVersion = item.version,
                        payloadJson = payload
                    )
                )
                mutations++
            }

            // 4. Merge LOCAL_ONLY Frequent Items
            val localFrequentItems = database.frequentItemDao().getLocalOnlyFrequentItems()
            for (item in localFrequentItems) {
                val serverId = item.serverId ?: UUID.randomUUID().toString()
                // Frequent items are written back through insertOrUpdate rather than update. Like
                // items, they have no filter, so each LOCAL_ONLY row is queued.
                database.frequentItemDao().insertOrUpdate(
                    item.copy(
                        serverId = serverId,
                        syncState = "PENDING_INSERT"
                    )
                )
                
                val payload = buildJsonObject {
                    put("id", serverId)
                    put("normalizedName", item.normalizedName)
                    put("displayName", item.displayName)
                    put("usageCount", item.usageCount)
                    put("lastQuantity", item.lastQuantity)
                    put("lastCategory", item.lastCategory)
                    put("version", item.version)
                    put("isDeleted", item.isDeleted)
                }.toString()
                
                database.syncQueueDao().enqueue(
                    SyncQueueEntity(
                        clientMutationId = UUID.randomUUID().toString(),
                        entityType = "FREQUENT_ITEM",
                        entityId = serverId,
                        operation = "CREATE",
                        baseVersion = item.version,
                        payloadJson = payload
                    )
                )
                mutations++
            }

            // 5. Merge LOCAL_ONLY Loyalty Cards
            val localCards = database.loyaltyCardDao().getLocalOnlyCards()
            for (card in localCards) {
                val serverId = card.serverId ?: UUID.randomUUID().toString()
                database.loyaltyCardDao().updateCard(
                    card.copy(
                        serverId = serverId,
                        syncState = "PENDING_INSERT"
                    )
                )
                
                val payload = buildJsonObject {
                    put("id", serverId)
                    put("merchantName", card.merchantName)
                    // cardNumber and notes are left out when null, while merchantName and both
                    // barcode fields are always written.
                    card.cardNumber?.let { put("cardNumber", it) }
                    put("barcodeFormat", card.barcodeFormat)
                    put("barcodeValue", card.barcodeValue)
                    card.notes?.let { put("notes", it) }
                    put("isFavorite", card.isFavorite)
                    put("version", card.version)
                    put("isDeleted", card.isDeleted)
                }.toString()
                
                database.syncQueueDao().enqueue(
                    SyncQueueEntity(
                        clientMutationId = UUID.randomUUID().toString(),
                        entityType = "LOYALTY_CARD",
                        entityId = serverId,
                        operation = "CREATE",
                        baseVersion = card.version,
                        payloadJson = payload
                    )
                )
                mutations++
            }
        }

        // This runs only after the transaction block has returned, so the engine sees the
        // committed queue entries. When nothing was queued, no sync is requested.
        if (mutations > 0) {
            syncEngine.triggerDebouncedSync()
        }
        // The result is the total across all five kinds. For example, 1 list, 0 categories, 3
        // items, 0 frequent items and 1 card return 5.
        return mutations
    }
}
