/*
 * Keeps loyalty cards in the local database and, when a sync queue is supplied, records every
 * create, update, delete and favorite change as a queued mutation for a later server sync. Reads
 * go straight to the DAO, drop rows flagged isDeleted, and map entities to domain cards. Each
 * write changes the local row first and then queues a mutation keyed by the card's serverId, not
 * its local numeric id. Updates, deletes and favorite changes read the stored row before writing,
 * because its serverId and version decide the mutation.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.LoyaltyCardDao
import com.quaderia.pokupki.data.local.LoyaltyCardEntity
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.SyncQueueDao
import com.quaderia.pokupki.data.local.SyncQueueEntity
import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.data.sync.SyncEngine
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * With syncQueueDao left null the repository works purely locally: enqueueMutation returns at once
 * and no mutation is recorded.
 */
class LoyaltyCardRepositoryImpl(
    private val loyaltyCardDao: LoyaltyCardDao,
    private val photoStorageManager: PhotoStorageManager,
    private val syncQueueDao: SyncQueueDao? = null,
    private val syncEngine: SyncEngine? = null
) : LoyaltyCardRepository {

    /**
     * Each call gets a fresh clientMutationId, so two identical changes produce two separate queue
     * rows. The sync engine is nudged only after the row is enqueued, so a triggered sync can
     * already see it.
     */
    private suspend fun enqueueMutation(entityId: String, operation: String, baseVersion: Long = 1L, payloadJson: String = "{}") {
        if (syncQueueDao == null) return
        val mutation = SyncQueueEntity(
            clientMutationId = UUID.randomUUID().toString(),
            entityType = "LOYALTY_CARD",
            entityId = entityId,
            operation = operation,
            baseVersion = baseVersion,
            payloadJson = payloadJson,
            createdAt = System.currentTimeMillis()
        )
        syncQueueDao.enqueue(mutation)
        syncEngine?.triggerDebouncedSync()
    }

    /**
     * Soft-deleted rows are filtered here in memory, so the DAO flow may still emit them; the same
     * filter is repeated in every read method below.
     */
    override fun getAllCards(): Flow<List<LoyaltyCard>> =
        loyaltyCardDao.getAllCards().map { cards -> cards.filter { !it.isDeleted }.map { it.toDomain() } }

    override fun getFavoriteCards(): Flow<List<LoyaltyCard>> =
        loyaltyCardDao.getFavoriteCards().map { cards -> cards.filter { !it.isDeleted }.map { it.toDomain() } }

    /**
     * A card flagged isDeleted is reported as absent, exactly like a missing id.
     */
    override suspend fun getCardById(id: Long): LoyaltyCard? {
        val card = loyaltyCardDao.getCardById(id) ?: return null
        if (card.isDeleted) return null
        return card.toDomain()
    }

    override fun getCardByIdFlow(id: Long): Flow<LoyaltyCard?> =
        loyaltyCardDao.getCardByIdFlow(id).map { card ->
            if (card == null || card.isDeleted) null else card.toDomain()
        }

    private fun isRemoteUrl(path: String): Boolean =
        path.isNotBlank() && (path.startsWith("http://", ignoreCase = true) ||
            path.startsWith("https://", ignoreCase = true) ||
            path.startsWith("/api/", ignoreCase = true) ||
            path.startsWith("api/", ignoreCase = true))

    /**
     * Only fields the server stores are sent; logoPath and the timestamps are left out.
     */
    private fun buildCardPayload(card: LoyaltyCard): String {
        return buildJsonObject {
            put("merchantName", card.merchantName)
            card.merchantId?.let { put("merchantId", it) }
            put("barcodeFormat", card.barcodeFormat)
            put("barcodeValue", card.barcodeValue)
            card.secondaryBarcodeFormat?.let { put("secondaryBarcodeFormat", it) }
            card.secondaryBarcodeValue?.let { put("secondaryBarcodeValue", it) }
            // cardNumber and notes are always present, as JSON null when empty, whereas the other
            // optional fields above are simply omitted when null.
            if (card.cardNumber != null) put("cardNumber", card.cardNumber) else put("cardNumber", JsonNull)
            card.brandColorSeed?.let { put("brandColorSeed", it) }
            if (card.notes != null) put("notes", card.notes) else put("notes", JsonNull)
            put("isFavorite", card.isFavorite)

            // A remote path goes out as frontImageUrl and a device path as localFrontImagePath;
            // with no image, frontImageUrl is sent as null.
            val frontPath = card.frontImagePath
            if (frontPath != null) {
                if (isRemoteUrl(frontPath)) {
                    put("frontImageUrl", frontPath)
                } else {
                    put("localFrontImagePath", frontPath)
                }
            } else {
                put("frontImageUrl", JsonNull)
            }

            val backPath = card.backImagePath
            if (backPath != null) {
                if (isRemoteUrl(backPath)) {
                    put("backImageUrl", backPath)
                } else {
                    put("localBackImagePath", backPath)
                }
            } else {
                put("backImageUrl", JsonNull)
            }
        }.toString()
    }

    /**
     * The serverId is minted on the client, so the CREATE mutation and the local row share one
     * identity before any server round trip; the returned value is the local row id.
     */
    override suspend fun insertCard(card: LoyaltyCard): Long {
        val newServerId = UUID.randomUUID().toString()
        val entity = card.toEntity().copy(
            serverId = newServerId,
            version = 1L,
            syncState = "PENDING_INSERT"
        )
        val localId = loyaltyCardDao.insertCard(entity)
        
        val payload = buildCardPayload(card)
        enqueueMutation(newServerId, "CREATE", 1L, payload)
        return localId
    }

    override suspend fun updateCard(card: LoyaltyCard) {
        // Missing rows fall back to a new random serverId and base version 1, so the stored row
        // gets version 2.
        val existing = loyaltyCardDao.getCardById(card.id)
        val serverId = existing?.serverId ?: UUID.randomUUID().toString()
        val existingVersion = existing?.version ?: 1L
        
        val entity = card.toEntity().copy(
            serverId = serverId,
            version = existingVersion + 1L,
            syncState = "PENDING_UPDATE"
        )
        loyaltyCardDao.updateCard(entity)
        
        val payload = buildCardPayload(card)
        // The mutation carries the version the edit was based on, while the row holds the next
        // one: for a stored version 3, the row becomes 4 and the UPDATE has baseVersion 3.
        enqueueMutation(serverId, "UPDATE", existingVersion, payload)
    }

    override suspend fun deleteCard(id: Long) {
        // The row is read before deletion because its serverId and version cannot be recovered
        // once it is gone.
        val existing = loyaltyCardDao.getCardById(id)
        photoStorageManager.deleteCardImages(id)
        loyaltyCardDao.deleteCard(id)
        
        // Cards never given a serverId are removed locally with no DELETE queued.
        val serverId = existing?.serverId ?: return
        enqueueMutation(serverId, "DELETE", existing.version, "{}")
    }

    /**
     * Only the local timestamp changes; usage is never queued for sync.
     */
    override suspend fun updateLastUsed(id: Long) {
        loyaltyCardDao.updateLastUsed(id, System.currentTimeMillis())
    }

    override suspend fun setFavorite(id: Long, isFavorite: Boolean) {
        val existing = loyaltyCardDao.getCardById(id)
        // Unlike updateCard, this path leaves the version and syncState untouched and queues the
        // stored version as the base.
        loyaltyCardDao.setFavorite(id = id, isFavorite = isFavorite, updatedAt = System.currentTimeMillis())
        
        val serverId = existing?.serverId ?: return
        
        // The payload holds only the favorite flag, so the server sees a partial UPDATE rather
        // than the full card.
        val payload = buildJsonObject {
            put("isFavorite", isFavorite)
        }.toString()
        enqueueMutation(serverId, "UPDATE", existing.version, payload)
    }

    /**
     * Surrounding whitespace is trimmed before the DAO search; an all-space query reaches it as an
     * empty string.
     */
    override fun searchCards(query: String): Flow<List<LoyaltyCard>> =
        loyaltyCardDao.searchCards(query.trim()).map { cards -> cards.filter { !it.isDeleted }.map { it.toDomain() } }

    /**
     * Maps field for field; sync bookkeeping such as isDeleted, serverId and version never reaches
     * the domain card.
     */
    private fun LoyaltyCardEntity.toDomain() = LoyaltyCard(
        id                     = id,
        merchantName           = merchantName,
        merchantId             = merchantId,
        barcodeFormat          = barcodeFormat,
        barcodeValue           = barcodeValue,
        secondaryBarcodeFormat = secondaryBarcodeFormat,
        secondaryBarcodeValue  = secondaryBarcodeValue,
        cardNumber             = cardNumber,
        frontImagePath         = frontImagePath,
        backImagePath          = backImagePath,
        logoPath               = logoPath,
        brandColorSeed         = brandColorSeed,
        notes                  = notes,
        isFavorite             = isFavorite,
        createdAt              = createdAt,
        updatedAt              = updatedAt,
        lastUsedAt             = lastUsedAt
    )

    /**
     * Sync fields are not set here; insertCard and updateCard fill serverId, version and syncState
     * through copy.
     */
    private fun LoyaltyCard.toEntity() = LoyaltyCardEntity(
        id                     = id,
        merchantName           = merchantName,
        merchantId             = merchantId,
        barcodeFormat          = barcodeFormat,
        barcodeValue           = barcodeValue,
        secondaryBarcodeFormat = secondaryBarcodeFormat,
        secondaryBarcodeValue  = secondaryBarcodeValue,
        cardNumber             = cardNumber,
        frontImagePath         = frontImagePath,
        backImagePath          = backImagePath,
        logoPath               = logoPath,
        brandColorSeed         = brandColorSeed,
        notes                  = notes,
        isFavorite             = isFavorite,
        createdAt              = createdAt,
        updatedAt              = updatedAt,
        lastUsedAt             = lastUsedAt
    )
}
