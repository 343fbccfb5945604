/*
 * Keeps the signed-in user's notifications in a local store in step with the server, and keeps
 * this device's push token in private shared preferences. Reads come from the DAO as flows scoped
 * to the user id held in token storage. Writes update local rows first, then call the server with
 * an access token supplied by the refresh coordinator, and some copy server results back into the
 * store. Calls that read or mark notifications need a stored user id and return an empty flow,
 * false or an unauthorized error without one.
 */
package com.quaderia.pokupki.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.local.NotificationDao
import com.quaderia.pokupki.data.local.NotificationEntity
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.SyncWebSocketClient
import com.quaderia.pokupki.data.sync.model.NotificationDto
import com.quaderia.pokupki.data.sync.model.RegisterDeviceTokenRequest
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NotificationRepositoryImpl(
    private val notificationDao: NotificationDao,
    private val authApiClient: AuthApiClient,
    private val tokenStorage: AuthTokenStorage,
    private val syncWebSocketClient: SyncWebSocketClient,
    context: Context,
    private val coordinator: RefreshTokenCoordinator? = null
) : NotificationRepository {

    /**
     * Holds only the push token under PREF_FCM_TOKEN, so registering, unregistering and clearing
     * all work on the same single entry.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("pokupki_fcm_prefs", Context.MODE_PRIVATE)

    /**
     * An injected coordinator wins; otherwise one is built from this repository's own storage and
     * client on first use and reused by every server call.
     */
    private val refreshCoordinator: RefreshTokenCoordinator by lazy {
        coordinator ?: RefreshTokenCoordinator(tokenStorage, authApiClient)
    }

    override fun getNotificationEvents(): Flow<String> = syncWebSocketClient.notificationEvents

    override fun getNotifications(): Flow<List<NotificationEntity>> {
        // The user id is read once, when the flow is requested, so the flow stays bound to that
        // user; after a different user signs in a fresh call is needed.
        val userId = tokenStorage.getUserId() ?: return emptyFlow()
        return notificationDao.getNotifications(userId)
    }

    override fun getUnreadCount(): Flow<Int> {
        val userId = tokenStorage.getUserId() ?: return emptyFlow()
        return notificationDao.getUnreadCount(userId)
    }

    /**
     * Runs an auth action with an access token supplied by the refresh-token coordinator.
     */
    private suspend fun <T> withValidToken(
        action: suspend (accessToken: String) -> AuthApiResult<T>
    ): AuthApiResult<T> {
        return refreshCoordinator.withValidToken(action)
    }

    override suspend fun refreshNotifications(limit: Int, offset: Int): AuthApiResult<List<NotificationDto>> {
        // Without a user id this returns before any token or network work.
        val userId = tokenStorage.getUserId() ?: return AuthApiResult.Error("UNAUTHORIZED", "Не авторизован")

        return withValidToken { accessToken ->
            val result = authApiClient.getNotifications(accessToken, limit, offset)
            if (result is AuthApiResult.Success) {
                // A blank user id from the server is replaced with the local one, so a DTO with
                // userId "" is stored under the signed-in user rather than under an empty key.
                val entities = result.data.map { dto ->
                    NotificationEntity(
                        id = dto.id,
                        userId = dto.userId.ifBlank { userId },
                        type = dto.type,
                        title = dto.title,
                        body = dto.body,
                        relatedEntityType = dto.relatedEntityType,
                        relatedEntityId = dto.relatedEntityId,
                        isRead = dto.isRead,
                        createdAt = dto.createdAt,
                        readAt = dto.readAt
                    )
                }
                // Rows are upserted only on success; on any other result the local store is left
                // as it was and the result is returned unchanged.
                notificationDao.upsertNotifications(entities)
            }
            result
        }
    }

    override suspend fun markAsRead(notificationId: String): AuthApiResult<NotificationDto> {
        val userId = tokenStorage.getUserId() ?: return AuthApiResult.Error("UNAUTHORIZED", "Не авторизован")
        
        // Optimistic local update
        val now = Instant.now().toString()
        // The row is marked read before the network call and is not rolled back if the server call
        // fails.
        notificationDao.markAsRead(notificationId, userId, now)

        return withValidToken { accessToken ->
            val result = authApiClient.markNotificationRead(accessToken, notificationId)
            if (result is AuthApiResult.Success) {
                // The server's readAt is preferred; when it is null the local timestamp written
                // above is kept.
                notificationDao.markAsRead(notificationId, userId, result.data.readAt ?: now)
            }
            result
        }
    }

    /**
     * Marks a notification as read by its related entity ID.
     * Looks up the local notification by relatedEntityId first, then marks it.
     * Returns false if there is no user or no matching notification.
     */
    override suspend fun markAsReadByRelatedEntityId(entityId: String): Boolean {
        val userId = tokenStorage.getUserId() ?: return false

        // Look up local notification by relatedEntityId
        val notification = notificationDao.getNotificationByRelatedEntityId(entityId)
            ?: return false  // No matching notification — ignore

        // Optimistic local update
        val now = Instant.now().toString()
        notificationDao.markAsRead(notification.id, userId, now)

        // Server update (best-effort, no error propagation)
        try {
            // The server result is discarded, so a returned error value goes unnoticed and only
            // thrown exceptions are caught; true is returned whenever a local row matched.
            withValidToken { accessToken ->
                authApiClient.markNotificationRead(accessToken, notification.id)
            }
        } catch (_: Exception) {
            // Silently ignore server sync failure — local state is already updated
        }

        return true
    }

    override suspend fun markAllAsRead(): AuthApiResult<Map<String, Int>> {
        val userId = tokenStorage.getUserId() ?: return AuthApiResult.Error("UNAUTHORIZED", "Не авторизован")
        
        val now = Instant.now().toString()
        // All local rows are marked read first; the server's result is returned as is, without
        // changing local state on failure.
        notificationDao.markAllAsRead(userId, now)

        return withValidToken { accessToken ->
            authApiClient.markAllNotificationsRead(accessToken)
        }
    }

    override suspend fun registerFcmToken(token: String): AuthApiResult<Boolean> {
        // The token is stored before the network call, so unregisterFcmToken can still find it if
        // registration fails.
        saveFcmTokenLocally(token)
        
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
        val request = RegisterDeviceTokenRequest(
            token = token,
            platform = "ANDROID",
            deviceInfo = deviceInfo
        )

        return withValidToken { accessToken ->
            val result = authApiClient.registerDeviceToken(accessToken, request)
            // Success is reduced to true, and the error cases are rebuilt because their type
            // parameter differs from the server call's.
            if (result is AuthApiResult.Success) AuthApiResult.Success(true)
            else if (result is AuthApiResult.Error) AuthApiResult.Error(result.code, result.message)
            else if (result is AuthApiResult.NetworkError) AuthApiResult.NetworkError(result.message)
            else AuthApiResult.Error("UNKNOWN", "Unknown response")
        }
    }

    override suspend fun unregisterFcmToken(): AuthApiResult<Boolean> {
        // With no saved token there is nothing to unregister, so this counts as success.
        val token = getSavedFcmToken() ?: return AuthApiResult.Success(true)
        
        val result = withValidToken { accessToken ->
            authApiClient.unregisterDeviceToken(accessToken, token)
        }
        
        // The saved token is removed whatever the server returned, so a failed unregister is not
        // retried by a later call.
        prefs.edit().remove(PREF_FCM_TOKEN).apply()
        return result
    }

    override suspend fun saveNotificationLocally(dto: NotificationDto) {
        // Here the stored user id is preferred over the DTO's, the reverse of
        // refreshNotifications, where the DTO's non-blank id wins.
        val userId = tokenStorage.getUserId() ?: dto.userId
        val entity = NotificationEntity(
            id = dto.id,
            userId = userId,
            type = dto.type,
            title = dto.title,
            body = dto.body,
            relatedEntityType = dto.relatedEntityType,
            relatedEntityId = dto.relatedEntityId,
            isRead = dto.isRead,
            createdAt = dto.createdAt,
            readAt = dto.readAt
        )
        notificationDao.upsertNotification(entity)
    }

    override fun getSavedFcmToken(): String? {
        return prefs.getString(PREF_FCM_TOKEN, null)
    }

    override fun saveFcmTokenLocally(token: String) {
        prefs.edit().putString(PREF_FCM_TOKEN, token).apply()
    }

    override suspend fun clearLocalData() {
        val userId = tokenStorage.getUserId()
        // A null or blank user id skips the database clear, but the saved push token is still
        // removed.
        if (!userId.isNullOrBlank()) {
            notificationDao.clearNotifications(userId)
        }
        prefs.edit().remove(PREF_FCM_TOKEN).apply()
    }

    companion object {
        private const val PREF_FCM_TOKEN = "fcm_token"
    }
}
