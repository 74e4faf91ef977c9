package com.pelvavia.pelvavia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object WorkoutFinishNotifier {
    private const val CHANNEL_ID = "pelvavia_workouts"
    /** One ID, so a new summary replaces the last one. */
    private const val NOTIFICATION_ID = 4201

    /** Posts the "workout finished" notification; a notice that cannot be shown is dropped. */
    fun show(context: Context, title: String, text: String) {
        val app = context.applicationContext
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Тренировки PelvaVia", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, notification)
        } catch (_: Exception) {
            // Без разрешения на уведомления итог остаётся только на экране
        }
    }
}
