package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.SyncEventDto

private suspend fun applyServerEventCardFront(manager: PhotoSyncManager, serverFront: String, event: SyncEventDto, localCardId: Long, engine: SyncEngine) {
        // true selects the front side; the back variant passes false otherwise identically.
        manager.downloadAndCacheCardPhoto(
            serverFront,
            event.entityId,
            true,
            localCardId,
            engine.database.loyaltyCardDao()
        )
    }
