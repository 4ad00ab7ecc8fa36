/*
 * STAND-IN (stubs/): the shared base of the plain stand-ins for services whose real code is not in
 * this project. It keeps the foreground-start contract (a notification right after
 * startForegroundService) and honours stop, and does nothing else.
 */
package com.zaltazo.iplaykiosk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

abstract class ForegroundStandInService(
    private val channelId: String,
    private val title: String,
    private val notificationId: Int,
) : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setOngoing(true)
            .build()
        startForeground(notificationId, notification)
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        fun start(context: Context, service: Class<out Service>) {
            ContextCompat.startForegroundService(context, Intent(context, service))
        }

        fun stop(context: Context, service: Class<out Service>) {
            context.stopService(Intent(context, service))
        }
    }
}
