package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.local.SyncQueueEntity
import com.quaderia.pokupki.data.sync.model.SyncBatchResponse

private suspend fun applySyncBatch(sentQueue: List<SyncQueueEntity>, response: SyncBatchResponse, engine: SyncEngine) {
        // Acks whose clientMutationId was not sent in this batch are skipped.
        val sentMap = sentQueue.associateBy { it.clientMutationId }

        // 1. Process Acknowledgements
        val ackedQueueIds = mutableListOf<Long>()

        response.acknowledgements.forEach { ack ->
            val queueItem = sentMap[ack.clientMutationId] ?: return@forEach
            // Any other status leaves the item in the queue, so it is sent again.
            when (ack.status) {
                "APPLIED", "CONFLICT_MERGED", "ALREADY_APPLIED" -> {
                    engine.updateEntityOnAck(queueItem.entityType, queueItem.entityId, ack.serverVersion)
                    ackedQueueIds.add(queueItem.id)
                }
                "REJECTED_ALREADY_DELETED" -> {
                    engine.markEntityDeleted(queueItem.entityType, queueItem.entityId)
                    ackedQueueIds.add(queueItem.id)
                }
                "INVALID_REQUEST", "FORBIDDEN", "INVALID_ID" -> {
                    // Rejected mutations are removed from the queue as well
                    ackedQueueIds.add(queueItem.id)
                }
            }
        }

        if (ackedQueueIds.isNotEmpty()) {
            engine.database.syncQueueDao().deleteByIds(ackedQueueIds)
        }

        // 2. Process Server Events
        val localLastSeq = engine.cursorStorage.lastSyncedSequence
        // The cursor is read once before applying, so events at or below it are skipped.
        response.events.forEach { event ->
            if (event.seq > localLastSeq) {
                engine.applyServerEvent(event)
            }
        }

        // Update Cursor
        engine.cursorStorage.lastSyncedSequence = response.latestSequence

        // 3. Trigger context reconciliation if list events changed (LIST or LIST_INVITATION)
        val shouldReconcile = response.events.any {
            it.entityType.equals("LIST", ignoreCase = true) ||
                    it.entityType.equals("LIST_INVITATION", ignoreCase = true)
        }
        // Fires once per batch however many list events arrived, including ones skipped by seq.
        if (shouldReconcile) {
            engine.onSyncReconciliationHint?.invoke()
        }
    }
