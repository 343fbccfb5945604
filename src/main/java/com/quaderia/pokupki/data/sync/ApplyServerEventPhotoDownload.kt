package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.SyncEventDto

/**
 * Passes the event's entityId along with the URL to the cache download.
 */
private suspend fun applyServerEventPhotoDownload(manager: PhotoSyncManager, serverPhotoUrl: String, event: SyncEventDto) {
        manager.downloadAndCachePhoto(serverPhotoUrl, event.entityId)
    }
