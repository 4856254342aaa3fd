/*
 * Receiver side of the safe action that PanicNotificationModule builds: it reads the session id,
 * token and API base that module put into the intent's extras, and uses that module's notification
 * ids and nudge channel. On success it cancels the session notification and vibrates briefly;
 * otherwise it starts MainActivity with the armed launch action, which MainActivity stores for JS,
 * and shows the nudge notification.
 */
package com.telmetra.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL

// Handles the "I'm safe" notification action without bringing the app to the
// foreground: POSTs /checkin/sessions/{id}/safe on a background thread. Opens
// the app only if that call does not succeed, and, as Android 12+ does not let
// this receiver open it, posts a notification that does.
class PanicActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Any other action is ignored, and an intent without a session id is dropped with no feedback
    // at all.
    if (intent.action != PanicNotificationModule.ACTION_SAFE) return
    val sessionId = intent.getStringExtra(PanicNotificationModule.EXTRA_SESSION) ?: return
    // A missing token or API base becomes an empty string; an empty base leaves a URL with no
    // protocol, which the URL constructor rejects, so the call counts as failed and the fallback
    // runs.
    val token = intent.getStringExtra(PanicNotificationModule.EXTRA_TOKEN) ?: ""
    val apiBase = intent.getStringExtra(PanicNotificationModule.EXTRA_API) ?: ""
    val appContext = context.applicationContext
    // goAsync keeps the broadcast alive after onReceive returns; the worker thread must call
    // finish when it is done.
    val pendingResult = goAsync()

    // Android refuses network calls on the main thread, hence the separate thread.
    Thread {
      var safe = false
      var connection: HttpURLConnection? = null
      try {
        val url = URL("$apiBase/checkin/sessions/$sessionId/safe")
        connection = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          // Both timeouts are in milliseconds, so an unreachable server fails after about 8
          // seconds per phase.
          connectTimeout = 8000
          readTimeout = 8000
          // Needed to send a request body; the body written below is an empty JSON object.
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          if (token.isNotBlank()) {
            setRequestProperty("Authorization", "Bearer $token")
          }
        }
        connection.outputStream.use {
          it.write("{}".toByteArray(Charsets.UTF_8))
          it.flush()
        }
        // Any 2xx, for example 204, counts as marked safe; a 401 or 500 leads to the fallback, as
        // does any exception.
        safe = connection.responseCode in 200..299
      } catch (error: Exception) {
        Log.w("PanicActionReceiver", "safe call failed: ${error.message}")
      } finally {
        connection?.disconnect()
      }

      if (safe) {
        NotificationManagerCompat.from(appContext)
          .cancel(PanicNotificationModule.NOTIF_ID)
        vibrate(appContext)
      } else {
        try {
          val launch = Intent(appContext, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP
            // sends the intent to an existing top instance through onNewIntent, which also
            // captures the launch action.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(PanicNotificationModule.EXTRA_LAUNCH_ACTION, "armed")
          }
          appContext.startActivity(launch)
          // Request code 4 is free among PanicNotificationModule's.
          val launchPending = PendingIntent.getActivity(
            appContext, 4, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
          )
          NotificationManagerCompat.from(appContext).notify(
            PanicNotificationModule.NUDGE_ID,
            NotificationCompat.Builder(appContext, PanicNotificationModule.NUDGE_CHANNEL)
              .setSmallIcon(R.drawable.notification_icon)
              .setContentTitle("Not marked safe")
              .setContentText("Tap to open your check-in")
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setAutoCancel(true)
              .setContentIntent(launchPending)
              .build()
          )
        } catch (error: Exception) {
          Log.w("PanicActionReceiver", "fallback open failed: ${error.message}")
        }
      }
      // Called after the outcome is handled, ending the async broadcast.
      pendingResult.finish()
    }.start()
  }

  private fun vibrate(context: Context) {
    try {
      val vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
      // A single 60 ms pulse at default amplitude confirms the check-in.
      vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (_: Exception) {
      // Vibration is optional feedback.
    }
  }
}
