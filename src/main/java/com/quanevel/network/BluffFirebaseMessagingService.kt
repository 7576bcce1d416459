/*
 * Handles Firebase Cloud Messaging events. A refreshed device token is sent to the server through
 * ApiController on a background coroutine. Each incoming message that carries a roomId becomes a
 * high-priority notification, and tapping it opens MainActivity with that roomId as an extra. The
 * room's hashCode is both the PendingIntent request code and the notification ID, so a second
 * invite to the same room replaces the first, and rooms whose hashCodes collide share one slot.
 */
package com.quanevel.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.quanevel.MainActivity
import com.quanevel.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BluffFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "Refreshed token")
        // отправляем на сервер
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiController.updateFcmToken(token)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Извлекаем данные из Payload
        val roomId = remoteMessage.data["roomId"]
        val title = remoteMessage.notification?.title ?: "Приглашение в игру!"
        val body = remoteMessage.notification?.body ?: "Вас зовут сыграть!"

        // Messages without a roomId are dropped silently. Title and body fall back to the default
        // Russian texts when the message has no notification payload.
        if (roomId != null) {
            sendNotification(title, body, roomId)
        }
    }

    fun sendNotification(title: String, messageBody: String, roomId: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP together, an existing MainActivity is brought to the
            // front and receives this intent instead of a new instance being stacked on top.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Передаем roomId(код) в активность
            putExtra("roomId", roomId)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            roomId.hashCode(), // Уникальный ID для каждой комнаты
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "game_invites_channel"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.app_round)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Каналы уведомлений для Android 8.0 (Oreo) и выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Приглашения в игру",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(roomId.hashCode(), notificationBuilder.build())
    }
}
