package com.quaderia.pokupki.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.sync.model.NotificationDto
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Push messages from Firebase Cloud Messaging: a new token is saved and registered with the
 * backend; a message is stored as a notification and shown, opening its screen when tapped.
 */
class PokupkiFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val repository = PokupkiApp.getInstance().notificationRepository
        repository.saveFcmTokenLocally(token)
        CoroutineScope(Dispatchers.IO).launch { repository.registerFcmToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val notification = NotificationDto(
            id = data["id"] ?: message.messageId ?: UUID.randomUUID().toString(),
            userId = data["userId"].orEmpty(),
            type = data["type"] ?: "SYSTEM",
            title = data["title"] ?: message.notification?.title.orEmpty(),
            body = data["body"] ?: message.notification?.body.orEmpty(),
            relatedEntityType = data["relatedEntityType"],
            relatedEntityId = data["relatedEntityId"],
            createdAt = data["createdAt"] ?: Instant.now().toString()
        )
        CoroutineScope(Dispatchers.IO).launch {
            PokupkiApp.getInstance().notificationRepository.saveNotificationLocally(notification)
        }
        showNotification(this, notification)
    }

    companion object {
        const val CHANNEL_ID = "pokupki_notifications"

        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }

        /**
         * The intent opens MainActivity, named so that this service needs no UI class, with the
         * extras NotificationDestinationResolver.fromIntent reads.
         */
        private fun showNotification(context: Context, notification: NotificationDto) {
            val intent = Intent().setClassName(context, "com.quaderia.pokupki.MainActivity").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_destination", notification.type)
                putExtra("extra_notification_type", notification.type)
                putExtra("extra_entity_id", notification.relatedEntityId)
                putExtra("extra_entity_type", notification.relatedEntityType)
            }
            val pendingIntent = PendingIntent.getActivity(
                context, notification.id.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val shown = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            try {
                context.getSystemService(NotificationManager::class.java)?.notify(notification.id.hashCode(), shown)
            } catch (e: SecurityException) {
                Log.w("PokupkiFcm", "Notifications not permitted: ${e.message}")
            }
        }
    }
}
