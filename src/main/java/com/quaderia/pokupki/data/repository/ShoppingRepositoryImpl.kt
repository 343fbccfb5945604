package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.local.CategoryDao
import com.quaderia.pokupki.data.local.FrequentItemDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import com.quaderia.pokupki.data.local.ShoppingListDao
import com.quaderia.pokupki.data.local.SyncQueueDao
import com.quaderia.pokupki.data.local.SyncQueueEntity
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.sync.SyncEngine
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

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
        // Sync dependencies are optional, so without a queue DAO no entry is recorded and no sync
        // is triggered.
        if (syncQueueDao == null) return

        // Each call gets a fresh random clientMutationId, so repeating a call enqueues a separate
        // entry.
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
        // The sync is triggered only after the entry is enqueued, so the run can see it.
        syncEngine?.triggerDebouncedSync()
    }

    /**
     * Deleted lists are hidden here, as in every single-list lookup below.
     */
    override fun getShoppingLists(): Flow<List<ShoppingList>> =
        shoppingListDao.getAllLists().map { entities ->
            entities.mapNotNull { entity ->
                if (entity.isDeleted) return@mapNotNull null
                entity.toDomain()
            }
        }

    override suspend fun getListById(id: Long): ShoppingList? =
        shoppingListDao.getListById(id)
            ?.takeIf { !it.isDeleted }?.toDomain()

    override suspend fun getListByServerId(serverId: String): ShoppingList? =
        shoppingListDao.getListByServerId(serverId)
            ?.takeIf { !it.isDeleted }?.toDomain()

    /**
     * Lookup order is today's list, then the first stored list, then a new list. A deleted row
     * counts as missing at each step.
     */
    override suspend fun getOrCreateDefaultList(): ShoppingList {
        // LocalDate.now() uses the system default time zone.
        val date = LocalDate.now()
        val todayList = shoppingListDao.getListByDate(date)
            ?.takeIf { !it.isDeleted }?.toDomain()
        if (todayList != null) return todayList

        val anyList = shoppingListDao.getFirstList()
            ?.takeIf { !it.isDeleted }?.toDomain()
        if (anyList != null) return anyList

        val now = System.currentTimeMillis()
        val newList = ShoppingList(date = date, createdAt = now, updatedAt = now)
        val id = saveShoppingList(newList)
        // The returned list carries the id assigned by saveShoppingList.
        return newList.copy(id = id)
    }

    override suspend fun getListByDate(date: LocalDate): ShoppingList? =
        shoppingListDao.getListByDate(date)
            ?.takeIf { !it.isDeleted }?.toDomain()

    override suspend fun getUndatedList(): ShoppingList? =
        shoppingListDao.getUndatedList()
            ?.takeIf { !it.isDeleted }?.toDomain()

}
