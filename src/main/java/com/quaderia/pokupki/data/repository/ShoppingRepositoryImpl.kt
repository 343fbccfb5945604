/*
 * Stores shopping lists, items, categories and frequent-item history in the local database, and
 * queues a sync mutation for each write that reaches enqueueMutation. Most write paths run in the
 * same order: read the stored row for its server id and version, write the new row with a
 * PENDING_* sync state (a bumped version in the save paths), build a JSON payload, then enqueue.
 * Server ids are random UUID strings minted locally when a row has none. Item writes first give
 * the parent list a server id and queue its CREATE. Photo files are copied or deleted through
 * PhotoStorageManager alongside the rows.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.local.CategoryDao
import com.quaderia.pokupki.data.local.FrequentItemDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingItemEntity
import com.quaderia.pokupki.data.local.ShoppingListDao
import com.quaderia.pokupki.data.local.SyncQueueDao
import com.quaderia.pokupki.data.local.SyncQueueEntity
import com.quaderia.pokupki.data.local.toEntity
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.sync.SyncEngine
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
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
    private val photoStorageManager: PhotoStorageManager,
    private val syncQueueDao: SyncQueueDao? = null,
    private val syncEngine: SyncEngine? = null,
    private val authTokenStorage: AuthTokenStorage? = null,
) : ShoppingRepository {

    /**
     * Helper to enqueue a sync mutation.
     */
    private suspend fun enqueueMutation(
        entityType: String,
        entityId: String,
        operation: String,
        baseVersion: Long = 1L,
        payloadJson: String = "{}",
    ) {
        // Without a queue DAO nothing is recorded and no sync is requested; the callers have
        // already written their local rows by this point, so the repository then works purely
        // locally.
        if (syncQueueDao == null) return

        // Each entry gets a fresh random clientMutationId, so two calls with identical arguments
        // produce two separate queue entries.
        val entry = SyncQueueEntity(
            clientMutationId = UUID.randomUUID().toString(),
            entityType = entityType,
            entityId = entityId,
            operation = operation,
            baseVersion = baseVersion,
            payloadJson = payloadJson,
            createdAt = System.currentTimeMillis(),
        )
        syncQueueDao.enqueue(entry)
        // The entry is stored before the sync is requested, so a triggered sync can pick it up;
        // with no syncEngine the entry simply waits in the queue.
        syncEngine?.triggerDebouncedSync()
    }

    /**
     * Soft-deleted lists are dropped from each emission, and the flow re-emits whenever the DAO
     * flow does.
     */
    override val shoppingLists: Flow<List<ShoppingList>> =
        shoppingListDao.getAllLists().map { entities ->
            entities.mapNotNull { entity ->
                if (entity.isDeleted) return@mapNotNull null
                entity.toDomain()
            }
        }

    /**
     * Returns null both when no row has this id and when the row is marked deleted.
     */
    override suspend fun getListById(id: Long): ShoppingList? =
        shoppingListDao.getListById(id)
            ?.takeIf { !it.isDeleted }?.toDomain()

    override suspend fun getListByServerId(serverId: String): ShoppingList? =
        shoppingListDao.getListByServerId(serverId)
            ?.takeIf { !it.isDeleted }?.toDomain()

    /**
     * Picks a list in priority order: today's dated list, else the first list the DAO returns,
     * else a new list dated today. If either lookup returns a deleted row, that step counts as a
     * miss. For example, with no list for today but an older one present, the older one is
     * returned and nothing is created.
     */
    override suspend fun getOrCreateDefaultList(): ShoppingList {
        val date = LocalDate.now()
        val todayList = shoppingListDao.getListByDate(date)
            ?.takeIf { !it.isDeleted }?.toDomain()
        if (todayList != null) return todayList

        val anyList = shoppingListDao.getFirstList()
            ?.takeIf { !it.isDeleted }?.toDomain()
        if (anyList != null) return anyList

        val now = System.currentTimeMillis()
        // The new list has id 0, so saveShoppingList takes its insert branch and queues a LIST
        // CREATE.
        val newList = ShoppingList(date = date, createdAt = now, updatedAt = now)
        val id = saveShoppingList(newList)
        // Only the generated row id is copied back; values assigned to the entity during insert
        // are not reflected in the returned object.
        return newList.copy(id = id)
    }

    override suspend fun getListByDate(date: LocalDate): ShoppingList? =
        shoppingListDao.getListByDate(date)
            ?.takeIf { !it.isDeleted }?.toDomain()

    /**
     * Returns the list the DAO treats as undated, ignoring a soft-deleted match.
     */
    override suspend fun getUndatedList(): ShoppingList? =
        shoppingListDao.getUndatedList()
            ?.takeIf { !it.isDeleted }?.toDomain()

    // ─── Shopping Lists ───

    override suspend fun saveShoppingList(list: ShoppingList): Long {
        val entity = list.toEntity()
        // A non-zero id means the list already exists locally, so this is an update; id 0 means
        // insert.
        if (list.id != 0L) {
            // Update
            val current = shoppingListDao.getListById(list.id)
            // Reuses the stored server id so the mutation targets the same list; a new UUID is
            // minted only when the row is missing or has none.
            val serverId = current?.serverId ?: UUID.randomUUID().toString()
            val currentVersion = current?.version ?: 1L
            // The row is written with version + 1, while the mutation carries the pre-bump version
            // as its baseVersion. For example, stored version 3 is saved as 4, and the UPDATE is
            // sent with baseVersion 3.
            val nextVersion = currentVersion + 1L
            // Sharing fields are taken from the stored row, so editing list details does not
            // overwrite role, shared flag or participant count; the caller's values are used only
            // where the stored row gives none.
            val updated = entity.copy(serverId = serverId, version = nextVersion,
                role = current?.role ?: list.role,
                isShared = current?.isShared ?: list.isShared,
                participantCount = current?.participantCount ?: list.participantCount,
                syncState = "PENDING_UPDATE")
            shoppingListDao.update(updated)
            // Only non-null fields go into the payload, so a null title, date or location is
            // omitted rather than sent as JSON null. The date is sent as LocalDate.toString text.
            val payload = buildJsonObject {
                list.title?.let { put("title", it) }
                list.date?.let { put("date", it.toString()) }
                list.location?.let { put("location", it) }
            }.toString()
            enqueueMutation("LIST", serverId, "UPDATE", currentVersion, payload)
            // Returns the caller's id, since an update creates no new row.
            return list.id
        }
        // Insert
        val newServerId = UUID.randomUUID().toString()
        // New lists always start at version 1 with a fresh server id, and the CREATE uses
        // baseVersion 1 to match.
        val newEntity = entity.copy(serverId = newServerId, version = 1L, syncState = "PENDING_INSERT")
        // The id returned by the DAO insert is the new local row id handed back to the caller.
        val insertId = shoppingListDao.insert(newEntity)
        val payload = buildJsonObject {
            list.title?.let { put("title", it) }
            list.date?.let { put("date", it.toString()) }
            list.location?.let { put("location", it) }
        }.toString()
        enqueueMutation("LIST", newServerId, "CREATE", 1L, payload)
        return insertId
    }

    override suspend fun updateListSharingMetadata(
        listId: Long,
        role: String,
        isShared: Boolean,
        participantCount: Int
    ) {
        // Writes the sharing fields directly, with no version bump and no sync mutation.
        shoppingListDao.updateSharingMetadata(listId, role, isShared, participantCount)
    }

    override suspend fun updateListSharingMetadataByServerId(
        serverId: String,
        role: String,
        isShared: Boolean,
        participantCount: Int,
        familyId: String?,
        familyName: String?
    ) {
        // When both family values are null, the call goes to the DAO method that takes no family
        // parameters. Otherwise both values are passed, even if only one of them is set.
        if (familyId == null && familyName == null) {
            shoppingListDao.updateSharingMetadataByServerId(serverId, role, isShared, participantCount)
        } else {
            shoppingListDao.updateSharingMetadataWithFamily(serverId, role, isShared, participantCount, familyId, familyName)
        }
    }

    override suspend fun deleteShoppingList(listId: Long) {
        // The row is read before anything is deleted, because its server id and version are needed
        // for the DELETE mutation after the hard delete.
        val current = shoppingListDao.getListById(listId)

        // Collect photo paths of the list's items before the items are deleted
        val itemPhotoPaths = shoppingDao.getPhotoPathsByListId(listId)
        // Hard-delete items by list
        shoppingDao.deleteByListId(listId)

        // Photo paths were gathered before the item rows were removed, since the query would
        // return nothing afterwards. The items are removed without their own ITEM DELETE
        // mutations; only the list deletion is queued.
        photoStorageManager.deletePhotos(itemPhotoPaths)

        // Hard-delete the list itself
        shoppingListDao.deleteById(listId)

        // Enqueue mutation for sync
        current?.serverId?.let { serverId ->
            enqueueMutation("LIST", serverId, "DELETE", current.version, "{}")
        }
    }

    override suspend fun duplicateList(
        sourceListId: Long,
        newDate: LocalDate?,
        newTitle: String?
    ): Long {
        // Returns 0 when the source list is missing or soft-deleted, and no new list is created in
        // that case.
        val sourceList = getListById(sourceListId) ?: return 0L
        val now = System.currentTimeMillis()
        // Title and date may be overridden; location is always taken from the source. Sharing data
        // is not copied, so the duplicate starts with the ShoppingList defaults.
        val newList = ShoppingList(
            id = 0L,
            title = newTitle ?: sourceList.title,
            date = newDate ?: sourceList.date,
            location = sourceList.location,
            createdAt = now,
            updatedAt = now
        )
        val newListId = saveShoppingList(newList)
        // Copy all items from source list
        val items = shoppingDao.getItemsByListId(sourceListId).first()
        for (item in items) {
            // Each item goes through copyItemToList, which copies its photo, resets completion and
            // queues its own ITEM CREATE against the new list.
            copyItemToList(item.id, newListId)
        }
        return newListId
    }

    // ─── Shopping Items ───

    override val shoppingItems: Flow<List<ShoppingItem>> =
        combine(
            shoppingDao.getAllItems(),
            categoryDao.getAllCategories()
        ) { items, categories ->
            val categoriesById = categories.associateBy { it.id }
            // Categories are matched by local id. An item whose category is not in the table gets
            // a null category rather than being dropped. Items are passed through as the DAO
            // returns them.
            items.map { item -> item.toDomain(categoriesById[item.categoryId]?.toDomain()) }
        }

    /**
     * Re-emits when either this list's items or the categories change, because combine fires on
     * each upstream emission.
     */
    override fun getShoppingItemsByList(listId: Long): Flow<List<ShoppingItem>> =
        combine(
            shoppingDao.getItemsByListId(listId),
            categoryDao.getAllCategories()
        ) { items, categories ->
            val categoriesById = categories.associateBy { it.id }
            items.map { item -> item.toDomain(categoriesById[item.categoryId]?.toDomain()) }
        }

    override suspend fun getItemById(id: Long): ShoppingItem? {
        val itemEntity = shoppingDao.getItemById(id) ?: return null
        // A soft-deleted item is reported as absent, the same as a missing row.
        if (itemEntity.isDeleted) return null
        val categoryEntity = categoryDao.getCategoryById(itemEntity.categoryId)
        return itemEntity.toDomain(categoryEntity?.toDomain())
    }

    // ── ShoppingItem ─────────────────────────────────────────────────────────

    override suspend fun saveItem(item: ShoppingItem, recordHistory: Boolean): Long {
        // Declared as var because the item branches below replace it with a copy carrying server
        // id, version and sync state.
        var entity = item.toEntity()

        // Handle list reference
        val list = shoppingListDao.getListById(item.listId)
        // Tracks the list as stored after any change below, so the item payload uses a newly
        // assigned server id.
        var currentList = list
        if (list != null) {
            // A list with a null or blank server id is given one and queued as a CREATE before the
            // item's own mutation. The list creation therefore sits in the queue ahead of the item
            // that references it.
            if (list.serverId == null || list.serverId.isBlank()) {
                val generatedServerId = UUID.randomUUID().toString()
                val updatedList = list.copy(serverId = generatedServerId, syncState = "PENDING_INSERT")
                shoppingListDao.update(updatedList)
                currentList = updatedList
                
                val payload = buildJsonObject {
                    list.title?.let { put("title", it) }
                    list.date?.let { put("date", it.toString()) }
                    list.location?.let { put("location", it) }
                }.toString()
                // baseVersion is the list's stored version, unchanged because this path does not
                // bump it.
                enqueueMutation("LIST", generatedServerId, "CREATE", list.version, payload)
            } else if (list.syncState == "LOCAL_ONLY") {
                val updatedList = list.copy(syncState = "PENDING_INSERT")
                shoppingListDao.update(updatedList)
                currentList = updatedList
                
                val payload = buildJsonObject {
                    list.title?.let { put("title", it) }
                    list.date?.let { put("date", it.toString()) }
                    list.location?.let { put("location", it) }
                }.toString()
                enqueueMutation("LIST", list.serverId, "CREATE", list.version, payload)
            }
        }
        // Null when the list row is missing; the item payload then has no listId key.
        val finalListServerId = currentList?.serverId

        // Handle category reference
        val category = categoryDao.getCategoryById(item.categoryId)
        var currentCategory = category
        if (category != null) {
            // Categories without a server id get one here, but unlike lists no CREATE mutation is
            // queued for them.
            if (category.serverId == null || category.serverId.isBlank()) {
                // Default categories get a name-based UUID, so a default category of the same name
                // derives the same serverId on every install; other categories get a random one.
                val generatedServerId = if (category.isDefault) {
                    UUID.nameUUIDFromBytes("default_category_${category.name}".toByteArray()).toString()
                } else {
                    UUID.randomUUID().toString()
                }
                val updatedCategory = category.copy(serverId = generatedServerId)
                categoryDao.update(updatedCategory)
                currentCategory = updatedCategory
            }
        }
        val finalCategoryServerId = currentCategory?.serverId

        // A non-zero id updates an existing row; zero inserts a new one.
        val newItemId = if (item.id != 0L) {
            val oldItem = shoppingDao.getItemById(item.id)
            // The old photo file is deleted only when the path changed, so re-saving with the same
            // photo keeps the file.
            oldItem?.photoPath?.let { oldPath ->
                if (oldPath != item.photoPath) {
                    photoStorageManager.deletePhoto(oldPath)
                }
            }
            
            // Find or generate serverId
            val targetServerId = oldItem?.serverId ?: UUID.randomUUID().toString()
            
            // Updates send a quantity change rather than an absolute value. For example, stored 2
            // and new 5 give a delta of 3. When the old row is missing, the delta is 0.
            val quantityDelta = item.quantity - (oldItem?.quantity ?: item.quantity)
            // The version becomes stored + 1, while the mutation below sends the stored value as
            // baseVersion; a missing old row counts as version 1.
            entity = entity.copy(
                serverId = targetServerId,
                version = (oldItem?.version ?: 1L) + 1L,
                syncState = "PENDING_UPDATE"
            )
            
            shoppingDao.update(entity)
            
            val payload = buildJsonObject {
                finalListServerId?.let { put("listId", it) }
                finalCategoryServerId?.let { put("categoryId", it) }
                put("name", item.name)
                put("quantityDelta", quantityDelta)
                put("note", item.note)
                put("isCompleted", item.isCompleted)
                
                val path = item.photoPath
                if (path != null) {
                    if (path.startsWith("http://", ignoreCase = true) || 
                        path.startsWith("https://", ignoreCase = true) || 
                        path.startsWith("/api/", ignoreCase = true) || 
                        path.startsWith("api/", ignoreCase = true)) {
                        put("photoUrl", path)
                    } else {
                        put("localPhotoPath", path)
                    }
                } else if (oldItem?.photoPath != null) {
                    // When a photo was removed, an explicit JSON null photoUrl is sent so the
                    // change is visible in the payload. With no photo before or after, the key is
                    // omitted.
                    put("photoUrl", JsonNull)
                }
            }.toString()
            
            // Returns the existing id, since no new row is created.
            enqueueMutation("ITEM", targetServerId, "UPDATE", oldItem?.version ?: 1L, payload)
            item.id
        } else {
            // The insert branch always starts at version 1 with a new random server id and a
            // CREATE with baseVersion 1.
            val targetServerId = UUID.randomUUID().toString()
            entity = entity.copy(
                serverId = targetServerId,
                version = 1L,
                syncState = "PENDING_INSERT"
            )
            val newId = shoppingDao.insert(entity)
            
            val payload = buildJsonObject {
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

        // History is recorded after the item row is written, whichever branch ran.
        if (recordHistory) {
            // Frequent items are keyed by the trimmed, lowercased name, so "Milk " and "milk"
            // share one entry.
            val normalizedName = item.name.trim().lowercase()
            // The item's photo is handed to PhotoStorageManager for a template copy, and the
            // returned path is what the history row stores.
            val savedTemplatePhotoPath = photoStorageManager.saveFrequentTemplatePhoto(item.photoPath)
            // Prefers the category name on the passed item, then the stored category looked up by
            // id, and finally a fixed fallback name.
            val catName = item.category?.name ?: categoryDao.getCategoryById(item.categoryId)?.name

            val oldEntityBeforeUsage = frequentItemDao.getFrequentItem(normalizedName)
            // The entry is read before recordUsage, so its prior server id and version decide
            // between CREATE and UPDATE. An entry never given a server id counts as new.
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
            // Re-read after recordUsage so that usageCount includes this use.
            val targetServerId = updatedEntity?.serverId ?: UUID.randomUUID().toString()
            
            val payload = buildJsonObject {
                put("displayName", item.name.trim())
                put("normalizedName", normalizedName)
                put("usageCount", updatedEntity?.usageCount ?: 1)
                put("lastQuantity", item.quantity)
                put("lastCategory", catName ?: "Другое")
            }.toString()
            
            // For example, an entry with a server id and version 4 gives an UPDATE with
            // baseVersion 4; no entry, or no server id, gives a CREATE with baseVersion 1.
            val operation = if (isNew || oldEntityBeforeUsage == null) "CREATE" else "UPDATE"
            val baseVersion = if (isNew || oldEntityBeforeUsage == null) 1L else oldEntityBeforeUsage.version
            
            enqueueMutation("FREQUENT_ITEM", targetServerId, operation, baseVersion, payload)
        }

        return newItemId
    }

    // Delete and completion-toggle operations update the local database and queue
    // the matching sync mutations and photo clean-up.
    override suspend fun toggleItemCompletion(id: Long, isCompleted: Boolean) {
        // The row is read before updateCompletion, so the mutation uses its server id and version
        // as they were before the change.
        val entity = shoppingDao.getItemById(id)
        val now = System.currentTimeMillis()
        // Completing records the current user id and time; un-completing passes null for both.
        val userId = authTokenStorage?.getUserId().takeIf { isCompleted }
        val at = if (isCompleted) now else null
        shoppingDao.updateCompletion(id, isCompleted, userId, at, now)

        if (entity != null) {
            // Generate serverId if missing (for local-only items)
            val effectiveServerId = entity.serverId ?: UUID.randomUUID().toString()
            if (entity.serverId == null) {
                shoppingDao.update(entity.copy(
                    serverId = effectiveServerId,
                    isCompleted = isCompleted,
                    completedByUserId = userId,
                    completedAt = at,
                    updatedAt = now,
                ))
            }

            // Enqueue unified sync mutation
            val payload = buildJsonObject {
                put("isCompleted", isCompleted)
            }.toString()
            // baseVersion is the version read before the change; this method sets no version
            // itself.
            enqueueMutation("ITEM", effectiveServerId, "UPDATE", entity.version, payload)
        }
    }

    override suspend fun deleteItem(item: ShoppingItem) {
        // The stored row is read first because the server id and version for the DELETE come from
        // it, not from the passed item.
        val entity = shoppingDao.getItemById(item.id)
        shoppingDao.delete(item.toEntity())
        photoStorageManager.deletePhoto(item.photoPath)

        // Unified sync queue delete mutation
        if (entity != null && entity.serverId != null) {
            // Items never given a server id are removed locally, and nothing is queued for them.
            enqueueMutation("ITEM", entity.serverId, "DELETE", entity.version, "{}")
        }
    }

    override suspend fun deleteItemById(id: Long) {
        // An unknown id returns early, so nothing is deleted and no photo is touched.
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
        // Mutations are queued from a snapshot taken before the delete: one DELETE for each
        // completed item that has a server id.
        for (entity in completedEntities) {
            if (entity.serverId != null) {
                enqueueMutation("ITEM", entity.serverId, "DELETE", entity.version, "{}")
            }
        }
        
        // Photo paths are read before deleteCompleted, because the rows are gone afterwards.
        val photoPaths = shoppingDao.getCompletedPhotoPaths()
        shoppingDao.deleteCompleted()
        photoStorageManager.deletePhotos(photoPaths)
    }

    override suspend fun deleteCompletedItemsByList(listId: Long) {
        // Same steps as deleteCompletedItems, limited to one list.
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

    override suspend fun clearAllItems() {
        // Collect photo paths first so the stored photos can be deleted along with the items
        val paths = shoppingDao.getAllPhotoPaths()
        // Removes rows and photo files only; no DELETE mutations are queued for the removed items.
        shoppingDao.deleteAll()
        photoStorageManager.deletePhotos(paths)
    }

    override suspend fun moveItemToList(itemId: Long, targetListId: Long) {
        // Moves the row to another list and stamps the time, with no version change and no sync
        // mutation.
        shoppingDao.updateItemList(itemId, targetListId, System.currentTimeMillis())
    }

    override suspend fun copyItemToList(itemId: Long, targetListId: Long): Long {
        // Returns 0 when the source item does not exist.
        val sourceItem = shoppingDao.getItemById(itemId) ?: return 0L
        val currentTimestamp = System.currentTimeMillis()

        // Copy the item's photo
        val newLocalPhotoPath = photoStorageManager.copyPhoto(sourceItem.photoPath)

        // Make sure the target list has a server id and is queued for creation before the item
        var targetList = shoppingListDao.getListById(targetListId)
        if (targetList != null) {
            // isNullOrBlank covers a null id as well as an empty or whitespace one, the same cases
            // saveItem checks.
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
                // The !! holds because this branch is reached only when serverId is neither null
                // nor blank.
                enqueueMutation("LIST", targetList.serverId!!, "CREATE", targetList.version, listPayloadObj.toString())
            }
        }
        // Read after the possible update, so the item payload references the list's assigned
        // server id.
        val targetListServerId = targetList?.serverId

        // Lookup remote ID of the source item's category for the categoryId sync payload
        val sourceCategory = categoryDao.getCategoryById(sourceItem.categoryId)
        // Unlike saveItem, a category without a server id is left as it is, and the payload then
        // has no categoryId.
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
        )
        // The copy keeps name, quantity, note and category from the source, but is always
        // uncompleted, version 1 and pending insert, with its own photo copy. Returns the new
        // local id.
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
        enqueueMutation("ITEM", newItemServerId, "CREATE", 1L, payloadObj.toString())

        return newLocalId
    }

    override suspend fun findActiveItemByName(name: String): ShoppingItem? {
        val normalized = name.trim().lowercase()
        // Lookup is by trimmed, lowercased name, the same normalisation saveItem uses for history.
        // Which rows count as active is decided by the DAO query.
        val entity = shoppingDao.getActiveItemByNormalizedName(normalized) ?: return null
        // Deleted rows are filtered here even if the query returns one.
        if (entity.isDeleted) {
            return null
        }
        val category = categoryDao.getCategoryById(entity.categoryId)?.toDomain()
        return entity.toDomain(category)
    }

    override suspend fun findActiveItemInList(listId: Long, name: String): ShoppingItem? {
        val normalized = name.trim().lowercase()
        // Same normalisation and deleted check as findActiveItemByName, limited to one list.
        val entity = shoppingDao.getActiveItemInList(listId, normalized) ?: return null
        if (entity.isDeleted) {
            return null
        }
        val category = categoryDao.getCategoryById(entity.categoryId)?.toDomain()
        return entity.toDomain(category)
    }


    /**
     * Categories are mapped without an isDeleted check, unlike getCategoryById.
     */
    override val categories: Flow<List<Category>> =
        categoryDao.getAllCategories().map { it.map { e -> e.toDomain() } }

    override suspend fun getCategoryById(id: Long): Category? {
        val entity = categoryDao.getCategoryById(id) ?: return null
        if (entity.isDeleted) {
            return null
        }
        return entity.toDomain()
    }


    override suspend fun saveCategory(category: Category): Long {
        val entity = category.toEntity()
        // Id 0 means a new category: fresh server id, version 1, and a CREATE with baseVersion 1.
        if (category.id == 0L) {
            val serverId = UUID.randomUUID().toString()
            val baseEntity = entity.copy(serverId = serverId, version = 1, syncState = "PENDING_INSERT")
            val id = categoryDao.insert(baseEntity)
            val payload = buildJsonObject {
                put("name", category.name)
                put("icon", category.icon)
                put("sortOrder", category.sortOrder)
            }.toString()
            enqueueMutation("CATEGORY", serverId, "CREATE", 1, payload)
            return id
        } else {
            val existing = categoryDao.getCategoryById(category.id)
            val serverId = existing?.serverId ?: UUID.randomUUID().toString()
            // For example, stored version 2 is saved as 3, and the UPDATE is sent with baseVersion
            // 2.
            val version = existing?.version ?: 1L
            val baseEntity = entity.copy(serverId = serverId, version = version + 1, syncState = "PENDING_UPDATE")
            categoryDao.update(baseEntity)
            val payload = buildJsonObject {
                put("name", category.name)
                put("icon", category.icon)
                put("sortOrder", category.sortOrder)
            }.toString()
            enqueueMutation("CATEGORY", serverId, "UPDATE", version, payload)
            return category.id
        }
    }

    override suspend fun deleteCategory(categoryId: Long, replacementCategoryId: Long) {
        val existing = categoryDao.getCategoryById(categoryId)
        // Items are moved to the replacement category before the category row is removed, so no
        // item keeps the deleted id. The reassignment queues no item mutations.
        shoppingDao.reassignCategory(categoryId, replacementCategoryId)
        categoryDao.deleteById(categoryId)
        existing?.serverId?.let {
            // Only a category with a server id produces a DELETE; a local-only one is just
            // removed.
            enqueueMutation("CATEGORY", it, "DELETE", existing.version, "{}")
        }
    }

    override suspend fun getItemCountByCategoryId(categoryId: Long): Int {
        return shoppingDao.getItemCountByCategoryId(categoryId)
    }

    override val frequentItems: Flow<List<FrequentItem>> =
        frequentItemDao.getAllFrequentItems().map { it.map { e -> e.toDomain() } }

    override suspend fun addFrequentItem(frequentItem: FrequentItem, targetListId: Long?) {
        // With no target, the default list is used, which may create and queue a new list.
        val listId = targetListId ?: getOrCreateDefaultList().id
        val now = System.currentTimeMillis()
        // An active item with the same normalized name in that list is topped up instead of a
        // second item being added.
        val existingItem = shoppingDao.getActiveItemInList(listId, frequentItem.normalizedName)

        if (existingItem != null) {
            // A quantity below 1 counts as 1. For example, existing 2 with a frequent lastQuantity
            // of 0 gives 3.
            val newQty = existingItem.quantity + frequentItem.lastQuantity.coerceAtLeast(1)
            shoppingDao.update(existingItem.copy(
                quantity = newQty,
                updatedAt = now,
                lastUsedAt = now
            ))

            // Принудительный синк изменения обновленного количества
            val stableServerId = existingItem.serverId ?: UUID.randomUUID().toString()
            // Sends only the added amount as quantityDelta. The fallback server id is used for the
            // mutation only and is not written to the row.
            enqueueMutation(
                entityType = "ITEM",
                entityId = stableServerId,
                operation = "UPDATE",
                baseVersion = existingItem.version,
                payloadJson = buildJsonObject {
                    put("name", existingItem.name)
                    put("quantityDelta", frequentItem.lastQuantity.coerceAtLeast(1))
                }.toString()
            )
        } else {
            // The photo is copied so the new item owns a file separate from the frequent-item
            // template.
            val copiedPhotoPath = photoStorageManager.copyPhoto(frequentItem.photoPath)
            val stableServerId = UUID.randomUUID().toString()
            shoppingDao.insert(
                ShoppingItemEntity(
                    id = 0,
                    serverId = stableServerId,
                    listId = listId,
                    categoryId = frequentItem.lastCategoryId,
                    name = frequentItem.displayName,
                    normalizedName = frequentItem.normalizedName,
                    quantity = frequentItem.lastQuantity.coerceAtLeast(1),
                    note = "",
                    photoPath = copiedPhotoPath,
                    isCompleted = false,
                    version = 1,
                    syncState = "PENDING_INSERT",
                    createdAt = now,
                    updatedAt = now,
                    lastUsedAt = now
                )
            )

            // Отправка мутации создания
            val localShoppingList = shoppingListDao.getListById(listId)
            // The CREATE payload carries the list's server id when it has one, and no categoryId.
            val listServerId = localShoppingList?.serverId

            enqueueMutation(
                entityType = "ITEM",
                entityId = stableServerId,
                operation = "CREATE",
                baseVersion = 1,
                payloadJson = buildJsonObject {
                    listServerId?.let { put("listId", it) }
                    put("name", frequentItem.displayName)
                    put("quantity", frequentItem.lastQuantity.coerceAtLeast(1))
                    put("isCompleted", false)
                }.toString()
            )
        }

        val existingFrequent = frequentItemDao.getFrequentItem(frequentItem.normalizedName)
        // Read before recordUsage, so the CREATE/UPDATE choice and baseVersion reflect the state
        // before this use.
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

        // Re-read after recordUsage to send the updated counts; if no entry exists even then, the
        // method ends without a frequent-item mutation.
        val freqEntity = frequentItemDao.getFrequentItem(frequentItem.normalizedName) ?: return
        val stableServerIdFreq = freqEntity.serverId ?: UUID.randomUUID().toString()

        enqueueMutation(
            entityType = "FREQUENT_ITEM",
            entityId = stableServerIdFreq,
            operation = if (isNewFrequent) "CREATE" else "UPDATE",
            baseVersion = baseVersion,
            payloadJson = buildJsonObject {
                put("displayName", freqEntity.displayName)
                put("normalizedName", freqEntity.normalizedName)
                put("usageCount", freqEntity.usageCount)
                put("lastQuantity", freqEntity.lastQuantity)
                put("lastCategory", freqEntity.lastCategory)
            }.toString()
        )
    }

    override suspend fun addAllFrequentItems(items: List<FrequentItem>, targetListId: Long?) {
        // The default list is resolved once, so every item lands in the same list instead of each
        // call resolving it again.
        val listId = targetListId ?: getOrCreateDefaultList().id
        for (item in items) {
            addFrequentItem(item, listId)
        }
    }

    override suspend fun removeFrequentItem(normalizedName: String) {
        // Unknown names are ignored.
        val existingFrequent = frequentItemDao.getFrequentItem(normalizedName) ?: return

        existingFrequent.photoPath?.let {
            // The template photo is deleted right away, even though the row itself is only
            // soft-deleted.
            photoStorageManager.deleteFrequentTemplatePhoto(it)
        }

        val stableServerId = existingFrequent.serverId ?: UUID.randomUUID().toString()
        val nextVersion = existingFrequent.version + 1L

        // Soft delete: the row is kept, marked isDeleted and PENDING_DELETE, with its version
        // bumped, while the DELETE carries the old version.
        frequentItemDao.insertOrUpdate(
            existingFrequent.copy(
                serverId = stableServerId,
                version = nextVersion,
                syncState = "PENDING_DELETE",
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

    // Restores a frequent item: reads the stored entry, keeps its server id and bumps its
    // version, saves the change locally, and queues the update for sync.
    override suspend fun restoreFrequentItem(frequentItem: FrequentItem) {
        val existing = frequentItemDao.getFrequentItem(frequentItem.normalizedName)
        // If no stored row exists, a new server id and baseVersion 1 are used, so the written row
        // gets version 2.
        val serverId = existing?.serverId ?: UUID.randomUUID().toString()
        val baseVersion = existing?.version ?: 1L
        val newVersion = baseVersion + 1

        // The whole row is rewritten from the passed item, so usage counts and other fields come
        // from the caller rather than from the stored entry.
        frequentItemDao.insertOrUpdate(
            frequentItem.toEntity().copy(
                serverId = serverId,
                version = newVersion,
                syncState = "PENDING_UPDATE",
                isDeleted = false
            )
        )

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
