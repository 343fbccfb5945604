package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.CategoryDao
import com.quaderia.pokupki.data.local.FrequentItemDao
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.toEntity
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.data.model.ShoppingItem
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ShoppingRepositoryImpl(
    private val shoppingDao: ShoppingDao,
    private val categoryDao: CategoryDao,
    private val frequentItemDao: FrequentItemDao
) : ShoppingRepository {

    override suspend fun findActiveItemByName(name: String): ShoppingItem? {
        // Lookups match on a trimmed, lowercased name, so "  Milk " and "milk" find the same item.
        val normalized = name.trim().lowercase()
        val entity = shoppingDao.getActiveItemByNormalizedName(normalized) ?: return null
        // A soft-deleted row can still come back from the DAO, so it is treated as not found.
        if (entity.isDeleted) {
            return null
        }
        val category = categoryDao.getCategoryById(entity.categoryId)?.toDomain()
        return entity.toDomain(category)
    }

    override suspend fun findActiveItemInList(listId: Long, name: String): ShoppingItem? {
        val normalized = name.trim().lowercase()
        val entity = shoppingDao.getActiveItemInList(listId, normalized) ?: return null
        if (entity.isDeleted) {
            return null
        }
        val category = categoryDao.getCategoryById(entity.categoryId)?.toDomain()
        return entity.toDomain(category)
    }


    override fun getCategories(): Flow<List<Category>> {
        return categoryDao.getAllCategories().map { it.map { e -> e.toDomain() } }
    }

    override suspend fun getCategoryById(id: Long): Category? {
        val entity = categoryDao.getCategoryById(id) ?: return null
        if (entity.isDeleted) {
            return null
        }
        return entity.toDomain()
    }


    override suspend fun saveCategory(category: Category): Long {
        val entity = category.toEntity()
        // An id of 0 marks a category that has not been stored yet, so it gets a new row, a fresh
        // serverId and version 1.
        if (category.id == 0L) {
            val serverId = UUID.randomUUID().toString()
            val baseEntity = entity.copy(serverId = serverId, version = 1, syncStatus = "PENDING_INSERT")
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
            // If the row is missing or has no serverId, a new one is made so the queued mutation
            // always has a key.
            val serverId = existing?.serverId ?: UUID.randomUUID().toString()
            val version = existing?.version ?: 1L
            val baseEntity = entity.copy(serverId = serverId, version = version + 1, syncStatus = "PENDING_UPDATE")
            categoryDao.update(baseEntity)
            val payload = buildJsonObject {
                put("name", category.name)
                put("icon", category.icon)
                put("sortOrder", category.sortOrder)
            }.toString()
            // The mutation carries the version read before this update, while the stored row holds
            // version + 1, e.g. 3 queued and 4 saved.
            enqueueMutation("CATEGORY", serverId, "UPDATE", version, payload)
            return category.id
        }
    }

    override suspend fun deleteCategory(categoryId: Long, replacementCategoryId: Long) {
        val existing = categoryDao.getCategoryById(categoryId)
        // Items are moved to the replacement before the delete, so none keep the removed
        // category's id.
        shoppingDao.reassignCategory(categoryId, replacementCategoryId)
        categoryDao.deleteById(categoryId)
        // A DELETE is queued only when the removed row existed and had a serverId.
        existing?.serverId?.let {
            enqueueMutation("CATEGORY", it, "DELETE", existing.version, "{}")
        }
    }

    override suspend fun getItemCountByCategoryId(categoryId: Long): Int {
        return shoppingDao.getItemCountByCategoryId(categoryId)
    }

    override fun getFrequentItems(): Flow<List<FrequentItem>> {
        return frequentItemDao.getAllFrequentItems().map { it.map { e -> e.toDomain() } }
    }

}
