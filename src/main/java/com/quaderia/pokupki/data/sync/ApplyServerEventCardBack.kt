package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.SyncEventDto

private suspend fun applyServerEventCardBack(manager: PhotoSyncManager, serverBack: String, event: SyncEventDto, localCardId: Long, engine: SyncEngine) {
        // false selects the back side; local card id and DAO come from the caller.
        manager.downloadAndCacheCardPhoto(
            serverBack,
            event.entityId,
            false,
            localCardId,
            engine.database.loyaltyCardDao()
        )
    }
