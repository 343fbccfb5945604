package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.NotificationEntity
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.NotificationDto

import kotlinx.coroutines.flow.Flow

/**
 * Репозиторий для push-уведомлений.
 */
interface NotificationRepository {
    // Список (локальный кеш)
    fun getNotifications(): Flow<List<NotificationEntity>>
    fun getUnreadCount(): Flow<Int>
    /**
     * Defaults fetch the first page, 50 items from offset 0; offset 50 asks for the next 50.
     */
    suspend fun refreshNotifications(limit: Int = 50, offset: Int = 0): AuthApiResult<List<NotificationDto>>

    // Действия
    suspend fun markAsRead(notificationId: String): AuthApiResult<NotificationDto>
    /**
     * Returns a plain Boolean rather than AuthApiResult, unlike markAsRead.
     */
    suspend fun markAsReadByRelatedEntityId(entityId: String): Boolean
    suspend fun markAllAsRead(): AuthApiResult<Map<String, Int>>

    // FCM
    suspend fun registerFcmToken(token: String): AuthApiResult<Boolean>
    /**
     * Takes no token, unlike registerFcmToken.
     */
    suspend fun unregisterFcmToken(): AuthApiResult<Boolean>

    // Сохранение FCM токена локально
    fun saveFcmTokenLocally(token: String)
    fun getSavedFcmToken(): String?

    // Очистка локальных данных
    suspend fun clearLocalData()

    // Событийный поток уведомлений
    fun getNotificationEvents(): Flow<String>

    // Вставка нового уведомления в локальный кеш
    suspend fun saveNotificationLocally(dto: NotificationDto)
}
