package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One pending mutation for the server, as MIGRATION_4_5 builds the table. clientMutationId is
 * what the server's acknowledgement names.
 */
@Entity(tableName = "sync_queue", indices = [Index("createdAt"), Index("entityType", "entityId")])
data class SyncQueueEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val clientMutationId: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val baseVersion: Long = 1,
    val payloadJson: String,
    val retryCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
