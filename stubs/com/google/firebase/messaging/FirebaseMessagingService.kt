/*
 * Plain stand-in for the Firebase Cloud Messaging client (a push service, not rebuilt here). The
 * host starts the service with the received message as the intent's extras
 * ("gcm.notification.title", "gcm.notification.body"); by default the service shows it as a
 * notification, as the real client does for a notification message while the app is in the
 * background.
 */
package com.google.firebase.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("gcm.notification.title")
        val body = intent?.getStringExtra("gcm.notification.body")
        if (title != null || body != null) {
            val manager = getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= 26)
                manager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT))
            manager.notify(startId, NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .build())
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL = "fcm_fallback_notification_channel"
    }
}
