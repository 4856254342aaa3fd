/*
 * Runs as a foreground service with an ongoing, low-importance notification so the process keeps
 * running while a call is live. Callers drive it only through the companion's start and stop, and
 * each start posts the same notification id again.
 */
package com.telmetra.app.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.telmetra.app.R

/**
 * Foreground service that keeps the process alive for the duration of a call.
 */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureNotificationChannel()
        val notification =
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Ongoing call")
                .setSmallIcon(R.drawable.splashscreen_logo)
                .setOngoing(true)
                .build()

        // API 34 and up declares both the phone-call and microphone service types, API 29 to 33
        // declares only microphone, and older releases take no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val types =
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            startForeground(NOTIF_ID, notification, types)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
        // If the system kills the process, the service is not recreated, so a new start call is
        // needed.
        return START_NOT_STICKY
    }

    private fun ensureNotificationChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once and reused on later starts, since its id is fixed.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch =
                NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW)
            nm.createNotificationChannel(ch)
        }
    }

    companion object {
        private const val NOTIF_ID = 51729
        private const val CHANNEL_ID = "ifantasy_call_ongoing"

        fun start(context: android.content.Context) {
            val i = Intent(context, CallForegroundService::class.java)
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does on every start.
            context.startForegroundService(i)
        }

        fun stop(context: android.content.Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
