/*
 * Gives Room access to notifications per user. The list and the unread count are Flows that emit
 * again whenever the table changes, server copies are written by id, and read marks and clearing
 * touch only rows of the given userId.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    @Query("SELECT * FROM notifications WHERE userId = :userId ORDER BY createdAt DESC")
    fun getNotifications(userId: String): Flow<List<NotificationEntity>>

    @Query("SELECT COUNT(*) FROM notifications WHERE userId = :userId AND isRead = 0")
    fun getUnreadCount(userId: String): Flow<Int>

    /**
     * REPLACE overwrites the whole row with the same id, so a fresh server copy also replaces the
     * local isRead and readAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNotifications(notifications: List<NotificationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNotification(notification: NotificationEntity)

    @Query("UPDATE notifications SET isRead = 1, readAt = :readAt WHERE id = :id AND userId = :userId")
    suspend fun markAsRead(id: String, userId: String, readAt: String)

    /**
     * Not filtered by user; if several rows match, the newest by createdAt is returned.
     */
    @Query("SELECT * FROM notifications WHERE relatedEntityId = :entityId ORDER BY createdAt DESC LIMIT 1")
    suspend fun getNotificationByRelatedEntityId(entityId: String): NotificationEntity?

    @Query("UPDATE notifications SET isRead = 1, readAt = :readAt WHERE userId = :userId AND isRead = 0")
    suspend fun markAllAsRead(userId: String, readAt: String)

    @Query("DELETE FROM notifications WHERE userId = :userId")
    suspend fun clearNotifications(userId: String)
}
