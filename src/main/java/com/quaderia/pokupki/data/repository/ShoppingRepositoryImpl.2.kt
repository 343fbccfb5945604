package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.CategoryDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingListDao
import com.quaderia.pokupki.data.local.toEntity
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ShoppingRepositoryImpl(
    private val shoppingDao: ShoppingDao,
    private val shoppingListDao: ShoppingListDao,
    private val categoryDao: CategoryDao,
    private val photoStorageManager: PhotoStorageManager
) : ShoppingRepository {

    // ─── Shopping Lists ───

    override suspend fun saveShoppingList(list: ShoppingList): Long {
        val entity = list.toEntity()
        if (list.id != 0L) {
            // Update
            val current = shoppingListDao.getListById(list.id)
            // If the row is missing, a fresh server id is made and the version starts from 1, so
            // the row is saved as 2.
            val serverId = current?.serverId ?: UUID.randomUUID().toString()
            val currentVersion = current?.version ?: 1L
            val nextVersion = currentVersion + 1L
            // Role, sharing flag and participant count come from the stored row, so saving a list
            // never overwrites sharing state set by the sharing-metadata calls.
            val updated = entity.copy(serverId = serverId, version = nextVersion,
                role = current?.role ?: list.role,
                isShared = current?.isShared ?: list.isShared,
                participantCount = current?.participantCount ?: list.participantCount,
                syncStatus = "PENDING_UPDATE")
            shoppingListDao.update(updated)
            // Null fields are left out of the payload, so clearing a title, date or location sends
            // no change for it.
            val payload = buildJsonObject {
                list.title?.let { put("title", it) }
                list.date?.let { put("date", it.toString()) }
                list.location?.let { put("location", it) }
            }.toString()
            // The mutation carries the version the edit was based on, not the new one: a stored
            // version of 3 saves the row as 4 and enqueues 3.
            enqueueMutation("LIST", serverId, "UPDATE", currentVersion, payload)
            return list.id
        }
        // Insert
        val newServerId = UUID.randomUUID().toString()
        val newEntity = entity.copy(serverId = newServerId, version = 1L, syncStatus = "PENDING_INSERT")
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
        role: String?,
        isShared: Boolean,
        participantCount: Int
    ) {
        shoppingListDao.updateSharingMetadata(listId, role, isShared, participantCount)
    }

    override suspend fun updateListSharingMetadataByServerId(
        serverId: String,
        role: String?,
        isShared: Boolean,
        participantCount: Int,
        familyId: String?,
        familyName: String?
    ) {
        // Family fields are written only when at least one is given; then both are written, even
        // if one is null.
        if (familyId == null && familyName == null) {
            shoppingListDao.updateSharingMetadataByServerId(serverId, role, isShared, participantCount)
        } else {
            shoppingListDao.updateSharingMetadataWithFamily(serverId, role, isShared, participantCount, familyId, familyName)
        }
    }

    override suspend fun deleteShoppingList(listId: Long) {
        // Read before deleting so the server id and version are still available; with no row or no
        // server id, nothing is enqueued.
        val current = shoppingListDao.getListById(listId)

        // Collect photo paths of the list's items before the items are deleted
        val itemPhotoPaths = shoppingDao.getPhotoPathsByListId(listId)
        // Hard-delete items by list
        shoppingDao.deleteByListId(listId)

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
        // 0L means no list was found; it is also the id that makes saveShoppingList insert.
        val sourceList = getListById(sourceListId) ?: return 0L
        val now = System.currentTimeMillis()
        // Sharing metadata is not copied, so the duplicate starts unshared.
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
            copyItemToList(item.id, newListId)
        }
        return newListId
    }

    // ─── Shopping Items ───

    override fun getShoppingItems(): Flow<List<ShoppingItem>> =
        combine(
            shoppingDao.getAllItems(),
            categoryDao.getAllCategories()
        ) { items, categories ->
            val categoriesById = categories.associateBy { it.id }
            // An item whose category is missing gets a null category.
            items.map { item -> item.toDomain(categoriesById[item.categoryId]?.toDomain()) }
        }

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
        if (itemEntity.isDeleted) return null
        val categoryEntity = categoryDao.getCategoryById(itemEntity.categoryId)
        return itemEntity.toDomain(categoryEntity?.toDomain())
    }

}
