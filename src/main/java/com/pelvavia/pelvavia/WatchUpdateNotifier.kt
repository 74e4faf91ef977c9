/*
 * Shows notifications for each stage of an update: available, installing, installed and failed.
 * Every public method builds on the same channel and posts under the same fixed id, so each call
 * replaces the notification already shown instead of stacking. Each call first ensures the channel
 * exists and then posts through notifySafely, which discards any exception so the caller never
 * sees a failure.
 */
package com.pelvavia.pelvavia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object WatchUpdateNotifier {
    private const val CHANNEL_ID = "pelvavia_updates"
    /**
     * Shared by all four messages; for example, showInstallSuccess after showInstalling replaces
     * the ongoing notice with an auto-cancelling one.
     */
    private const val NOTIFICATION_ID = 4101

    fun showUpdateAvailable(context: Context, version: String) {
        val app = context.applicationContext
        // On Android 8 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is created before every post.
        ensureChannel(app)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Доступно обновление $version")
            .setContentText("Откройте PelvaVia на телефоне и нажмите «Обновить часы»")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        notifySafely(app, notification)
    }

    fun showInstalling(context: Context) {
        val app = context.applicationContext
        ensureChannel(app)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Устанавливается обновление")
            .setContentText("Подтвердите установку на часах, если появится запрос")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .build()
        notifySafely(app, notification)
    }

    fun showInstallSuccess(context: Context) {
        val app = context.applicationContext
        ensureChannel(app)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Обновление установлено")
            .setContentText("PelvaVia на часах обновлён")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        notifySafely(app, notification)
    }

    fun showInstallFailed(context: Context, detail: String) {
        val app = context.applicationContext
        ensureChannel(app)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Не удалось обновить")
            .setContentText(detail)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        notifySafely(app, notification)
    }

    private fun notifySafely(context: Context, notification: Notification) {
        try {
            // Any exception is discarded, so callers cannot learn whether the notification
            // appeared.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: Exception) {
            // Ошибки показа уведомления игнорируются
        }
    }

    private fun ensureChannel(context: Context) {
        // If the service is unavailable, the channel is skipped, but the caller still attempts to
        // notify.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Обновления PelvaVia",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Уведомления о новых версиях приложения на часах"
        }
        // Runs on every notification. Re-creating an existing channel id updates only its name and
        // description, so the importance the user chose is kept.
        manager.createNotificationChannel(channel)
    }
}
