package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The notifications table as MIGRATION_8_9 builds it; timestamps are the server's ISO-8601 text.
 */
@Entity(tableName = "notifications", indices = [Index("userId"), Index("isRead"), Index("createdAt")])
data class NotificationEntity(
    @PrimaryKey
    val id: String,
    val userId: String,
    val type: String,
    val title: String,
    val body: String,
    val relatedEntityType: String? = null,
    val relatedEntityId: String? = null,
    val isRead: Boolean = false,
    val createdAt: String,
    val readAt: String? = null
)
