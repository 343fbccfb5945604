package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.local.CategoryEntity
import com.quaderia.pokupki.data.local.FrequentItemEntity
import com.quaderia.pokupki.data.local.LoyaltyCardEntity
import com.quaderia.pokupki.data.local.ShoppingDatabase
import com.quaderia.pokupki.data.local.ShoppingItemEntity
import com.quaderia.pokupki.data.local.ShoppingListEntity
import com.quaderia.pokupki.data.local.SyncQueueEntity
import com.quaderia.pokupki.data.sync.model.SyncBatchRequest
import com.quaderia.pokupki.data.sync.model.SyncBatchResponse
import com.quaderia.pokupki.data.sync.model.SyncEventDto
import com.quaderia.pokupki.data.sync.model.SyncMutationDto
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sends the sync queue to the server in batches and applies the answer to the local tables: the
 * acknowledgements of the mutations sent, then the other devices' and participants' changes after
 * the stored cursor. Local photos are uploaded before the rows that name them are sent.
 */
class SyncEngine(
    val database: ShoppingDatabase,
    private val syncApiClient: SyncApiClient,
    private val authTokenStorage: AuthTokenStorage,
    syncCursorStorage: SyncCursorStorage,
    private val photoSyncManager: PhotoSyncManager,
) {
    val cursorStorage = syncCursorStorage

    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    /** Called after a batch that brought list changes, so sharing and invitations are refreshed. */
    var onSyncReconciliationHint: (() -> Unit)? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mutex = Mutex()
    private var debounceJob: Job? = null

    /** Syncs once writes have paused for a moment, so a burst of edits goes in one batch. */
    fun triggerDebouncedSync() {
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            syncNow()
        }
    }

    /** Returns when the queue is sent and the server's changes applied, or the attempt failed. */
    suspend fun syncNow() = mutex.withLock {
        // Signed out, the queue waits for the first login.
        if (!authTokenStorage.isAuthenticated()) return@withLock
        _syncStatus.value = SyncStatus.Syncing
        try {
            var passes = 0
            do {
                val queue = database.syncQueueDao().getPending(BATCH_SIZE)
                val request = SyncBatchRequest(cursorStorage.lastSyncedSequence, queue.map { it.toMutation() })
                val response = when (val result = syncApiClient.syncBatch(request)) {
                    is SyncApiResult.Success -> result.response
                    is SyncApiResult.NetworkError -> return@withLock failed(SyncStatus.Offline, result.message)
                    is SyncApiResult.ServerError -> return@withLock failed(errorStatus(result.message), result.message)
                    is SyncApiResult.AuthError -> return@withLock failed(errorStatus(result.message), result.message)
                }
                applySyncBatch(queue, response)
            } while ((response.hasMore || queue.size == BATCH_SIZE) && ++passes < MAX_PASSES)
            _syncStatus.value = SyncStatus.Synced(System.currentTimeMillis())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(errorStatus(e.message ?: e.javaClass.simpleName), "sync failed", e)
        }
    }

    private fun errorStatus(message: String) = SyncStatus.Error(message, System.currentTimeMillis())

    private fun failed(status: SyncStatus, message: String, e: Throwable? = null) {
        SyncLog.e(TAG, message, e)
        _syncStatus.value = status
    }

    /** The queued row as sent, its local photos swapped for the URLs they were uploaded to. */
    private suspend fun SyncQueueEntity.toMutation(): SyncMutationDto {
        val payload = Json.parseToJsonElement(payloadJson).jsonObject.toMutableMap()
        for ((localKey, urlKey) in PHOTO_KEYS) {
            val path = payload[localKey]?.jsonPrimitive?.contentOrNull ?: continue
            val namespace = if (entityType == "LOYALTY_CARD") "cards" else "items"
            val url = photoSyncManager.uploadPhotoIfLocal(path, namespace) ?: continue
            payload.remove(localKey)
            payload[urlKey] = JsonPrimitive(url)
        }
        return SyncMutationDto(clientMutationId, entityType, entityId, operation, baseVersion, JsonObject(payload))
    }

    private suspend fun updateEntityOnAck(entityType: String, entityId: String, serverVersion: Long) {
        when (entityType) {
            "LIST" -> database.shoppingListDao().run {
                getListByServerId(entityId)?.let { update(it.copy(version = serverVersion, syncState = SYNCED)) }
            }
            "ITEM" -> database.shoppingDao().run {
                getItemByServerId(entityId)?.let { update(it.copy(version = serverVersion, syncState = SYNCED)) }
            }
            "CATEGORY" -> database.categoryDao().run {
                getCategoryByServerId(entityId)?.let { update(it.copy(version = serverVersion, syncState = SYNCED)) }
            }
            "FREQUENT_ITEM" -> database.frequentItemDao().run {
                getFrequentItemByServerId(entityId)?.let { insertOrUpdate(it.copy(version = serverVersion, syncState = SYNCED)) }
            }
            "LOYALTY_CARD" -> database.loyaltyCardDao().run {
                getCardByServerId(entityId)?.let { updateCard(it.copy(version = serverVersion, syncState = SYNCED)) }
            }
        }
    }

    /** Removes what the server deleted, as the local deletes do: items, lists and cards go, the rest is hidden. */
    private suspend fun markEntityDeleted(entityType: String, entityId: String) {
        val items = database.shoppingDao()
        when (entityType) {
            "LIST" -> database.shoppingListDao().getListByServerId(entityId)?.let { list ->
                items.getPhotoPathsByListId(list.id).forEach { photoSyncManager.deleteCachedPhoto(it) }
                items.deleteByListId(list.id)
                database.shoppingListDao().deleteById(list.id)
            }
            "ITEM" -> items.getItemByServerId(entityId)?.let {
                items.deleteById(it.id)
                photoSyncManager.deleteCachedPhoto(it.photoPath)
            }
            "CATEGORY" -> database.categoryDao().run {
                getCategoryByServerId(entityId)?.let { update(it.copy(isDeleted = true)) }
            }
            "FREQUENT_ITEM" -> database.frequentItemDao().run {
                getFrequentItemByServerId(entityId)?.let { insertOrUpdate(it.copy(isDeleted = true)) }
            }
            "LOYALTY_CARD" -> database.loyaltyCardDao().getCardByServerId(entityId)?.let {
                database.loyaltyCardDao().deleteCard(it.id)
                photoSyncManager.deleteCachedPhoto(it.frontImagePath)
                photoSyncManager.deleteCachedPhoto(it.backImagePath)
            }
        }
    }

    /**
     * Writes one change from the server; the payload holds the entity's whole state and names
     * lists and categories by their server ids. A local row newer than the event is kept.
     */
    private suspend fun applyServerEvent(event: SyncEventDto) {
        if (event.operation == "DELETE") return markEntityDeleted(event.entityType, event.entityId)
        val p = event.payload
        val now = System.currentTimeMillis()
        when (event.entityType) {
            "LIST" -> {
                val dao = database.shoppingListDao()
                val old = dao.getListByServerId(event.entityId)
                if (old != null && old.version > event.version) return
                val list = (old ?: ShoppingListEntity(serverId = event.entityId, createdAt = now, updatedAt = now)).copy(
                    title = p.text("title"), date = p.text("date")?.let(LocalDate::parse), location = p.text("location"),
                    version = event.version, syncState = SYNCED, updatedAt = now
                )
                if (old == null) dao.insert(list) else dao.update(list)
            }
            "ITEM" -> {
                val dao = database.shoppingDao()
                val old = dao.getItemByServerId(event.entityId)
                if (old != null && old.version > event.version) return
                // An item of a list this device doesn't hold has nowhere to go.
                val listId = p.text("listId")?.let { database.shoppingListDao().getListByServerId(it)?.id } ?: old?.listId ?: return
                val name = p.text("name") ?: return
                val photoUrl = p.text("photoUrl")
                val item = (old ?: ShoppingItemEntity(name = name, normalizedName = "", quantity = 1, note = "",
                    isCompleted = false, createdAt = now, updatedAt = now, lastUsedAt = now)).copy(
                    serverId = event.entityId, listId = listId, name = name, normalizedName = name.trim().lowercase(),
                    categoryId = p.text("categoryId")?.let { database.categoryDao().getCategoryByServerId(it)?.id } ?: old?.categoryId ?: 1L,
                    quantity = p.int("quantity") ?: 1, note = p.text("note") ?: "", isCompleted = p.bool("isCompleted") ?: false,
                    photoPath = photoUrl, version = event.version, syncState = SYNCED, updatedAt = now
                )
                if (old == null) dao.insert(item) else dao.update(item)
                if (photoUrl != null) applyServerEventPhotoDownload(photoUrl, event)
            }
            "CATEGORY" -> {
                val dao = database.categoryDao()
                val name = p.text("name") ?: return
                // The name is unique, so a category made on both sides under one name becomes one.
                val old = dao.getCategoryByServerId(event.entityId) ?: dao.getCategoryByName(name)
                if (old?.serverId == event.entityId && old.version > event.version) return
                val category = (old ?: CategoryEntity(name = name, icon = "category")).copy(
                    serverId = event.entityId, name = name, icon = p.text("icon") ?: "category",
                    sortOrder = p.int("sortOrder") ?: 0, version = event.version, syncState = SYNCED, isDeleted = false
                )
                if (old == null) dao.insert(category) else dao.update(category)
            }
            "FREQUENT_ITEM" -> {
                val dao = database.frequentItemDao()
                val normalizedName = p.text("normalizedName") ?: return
                val old = dao.getFrequentItemByServerId(event.entityId)
                if (old != null && old.version > event.version) return
                dao.insertOrUpdate(
                    FrequentItemEntity(
                        normalizedName = normalizedName, serverId = event.entityId,
                        displayName = p.text("displayName") ?: normalizedName, usageCount = p.int("usageCount") ?: 1,
                        lastQuantity = p.int("lastQuantity") ?: 1, lastCategory = p.text("lastCategory") ?: "Другое",
                        lastCategoryId = old?.lastCategoryId ?: 1L, photoPath = old?.photoPath,
                        version = event.version, syncState = SYNCED, lastUsedAt = now
                    )
                )
            }
            "LOYALTY_CARD" -> {
                val dao = database.loyaltyCardDao()
                val old = dao.getCardByServerId(event.entityId)
                if (old != null && old.version > event.version) return
                val front = p.text("frontImageUrl")
                val back = p.text("backImageUrl")
                val card = LoyaltyCardEntity(
                    id = old?.id ?: 0, merchantName = p.text("merchantName") ?: return, merchantId = p.text("merchantId"),
                    barcodeFormat = p.text("barcodeFormat") ?: return, barcodeValue = p.text("barcodeValue") ?: return,
                    secondaryBarcodeFormat = p.text("secondaryBarcodeFormat"), secondaryBarcodeValue = p.text("secondaryBarcodeValue"),
                    cardNumber = p.text("cardNumber"), frontImagePath = front, backImagePath = back, logoPath = old?.logoPath,
                    brandColorSeed = p.int("brandColorSeed"), notes = p.text("notes"), isFavorite = p.bool("isFavorite") ?: false,
                    createdAt = old?.createdAt ?: now, updatedAt = now, lastUsedAt = old?.lastUsedAt,
                    serverId = event.entityId, version = event.version, syncState = SYNCED
                )
                val cardId = if (old == null) dao.insertCard(card) else card.id.also { dao.updateCard(card) }
                if (front != null) applyServerEventCardFront(front, event, cardId)
                if (back != null) applyServerEventCardBack(back, event, cardId)
            }
        }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.intOrNull
    private fun JsonObject.bool(key: String) = this[key]?.jsonPrimitive?.booleanOrNull

    companion object {
        private const val TAG = "SyncEngine"
        private const val SYNCED = "SYNCED"
        private const val DEBOUNCE_MS = 1_000L
        private const val BATCH_SIZE = 50
        private const val MAX_PASSES = 10
        private val PHOTO_KEYS = listOf(
            "localPhotoPath" to "photoUrl", "localFrontImagePath" to "frontImageUrl", "localBackImagePath" to "backImageUrl"
        )
    }

    private suspend fun applySyncBatch(sentQueue: List<SyncQueueEntity>, response: SyncBatchResponse) {
        // Acks whose clientMutationId was not sent in this batch are skipped.
        val sentMap = sentQueue.associateBy { it.clientMutationId }

        // 1. Process Acknowledgements
        val ackedQueueIds = mutableListOf<Long>()

        response.acknowledgements.forEach { ack ->
            val queueItem = sentMap[ack.clientMutationId] ?: return@forEach
            // Any other status leaves the item in the queue, so it is sent again.
            when (ack.status) {
                "APPLIED", "CONFLICT_MERGED", "ALREADY_APPLIED" -> {
                    updateEntityOnAck(queueItem.entityType, queueItem.entityId, ack.serverVersion)
                    ackedQueueIds.add(queueItem.id)
                }
                "REJECTED_ALREADY_DELETED" -> {
                    markEntityDeleted(queueItem.entityType, queueItem.entityId)
                    ackedQueueIds.add(queueItem.id)
                }
                "INVALID_REQUEST", "FORBIDDEN", "INVALID_ID" -> {
                    // Rejected mutations are removed from the queue as well
                    ackedQueueIds.add(queueItem.id)
                }
            }
        }

        if (ackedQueueIds.isNotEmpty()) {
            database.syncQueueDao().deleteByIds(ackedQueueIds)
        }

        // 2. Process Server Events
        val localLastSeq = cursorStorage.lastSyncedSequence
        // The cursor is read once before applying, so events at or below it are skipped.
        response.events.forEach { event ->
            if (event.seq > localLastSeq) {
                applyServerEvent(event)
            }
        }

        // Update Cursor
        cursorStorage.lastSyncedSequence = response.latestSequence

        // 3. Trigger context reconciliation if list events changed (LIST or LIST_INVITATION)
        val shouldReconcile = response.events.any {
            it.entityType.equals("LIST", ignoreCase = true) ||
                    it.entityType.equals("LIST_INVITATION", ignoreCase = true)
        }
        // Fires once per batch however many list events arrived, including ones skipped by seq.
        if (shouldReconcile) {
            onSyncReconciliationHint?.invoke()
        }
    }

    /**
     * Passes the event's entityId along with the URL to the cache download.
     */
    private suspend fun applyServerEventPhotoDownload(serverPhotoUrl: String, event: SyncEventDto) {
        photoSyncManager.downloadAndCachePhoto(serverPhotoUrl, event.entityId)
    }

    private suspend fun applyServerEventCardFront(serverFront: String, event: SyncEventDto, localCardId: Long) {
        // true selects the front side; the back variant passes false otherwise identically.
        photoSyncManager.downloadAndCacheCardPhoto(
            serverFront,
            event.entityId,
            true,
            localCardId,
            database.loyaltyCardDao()
        )
    }

    private suspend fun applyServerEventCardBack(serverBack: String, event: SyncEventDto, localCardId: Long) {
        // false selects the back side; the local card id comes from the caller.
        photoSyncManager.downloadAndCacheCardPhoto(
            serverBack,
            event.entityId,
            false,
            localCardId,
            database.loyaltyCardDao()
        )
    }
}
