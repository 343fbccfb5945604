/*
 * Stores mutations waiting for the server, reads them back oldest first in limited batches, and
 * removes chosen rows by id or all rows.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SyncQueueDao {
    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun enqueue(entry: SyncQueueEntity): Long

    /**
     * Oldest first, so the server sees the mutations in the order they were made.
     */
    @Query("SELECT * FROM sync_queue ORDER BY createdAt ASC, id ASC LIMIT :limit")
    suspend fun getPending(limit: Int): List<SyncQueueEntity>

    @Query("DELETE FROM sync_queue WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM sync_queue")
    suspend fun clearAll()
}
