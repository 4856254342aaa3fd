/*
 * Builds the session and nudge notifications for JavaScript and reports on the Android 14
 * full-screen intent permission. Each tap target is a PendingIntent to MainActivity or, for safe
 * on Android 12+, to PanicActionReceiver, carrying extras under the keys declared at the bottom;
 * MainActivity stores the launch action, and consumeLaunchAction hands it to JS once. Notification
 * ids are fixed, so each show replaces the earlier notification and each hide cancels it.
 */
package com.telmetra.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Posts the ongoing "check-in running" notification, with an "I'm safe"
// action (handled in the background on Android 12+) and a Help action,
// plus a separate high-priority nudge notification.
class PanicNotificationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PanicNotification"

  /**
   * FLAG_UPDATE_CURRENT makes a repeat call with the same request code replace the extras of the
   * existing PendingIntent, so a new session's id and token reach the buttons. FLAG_IMMUTABLE
   * exists from API 23 and stops the PendingIntent's holder from filling in the intent.
   */
  private fun pendingFlags(): Int {
    val base = PendingIntent.FLAG_UPDATE_CURRENT
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      base or PendingIntent.FLAG_IMMUTABLE
    } else {
      base
    }
  }

  @ReactMethod
  fun showSession(
    sessionId: String,
    timeoutAt: Double,
    address: String,
    token: String,
    apiBase: String
  ) {
    val nm = NotificationManagerCompat.from(reactApplicationContext)

    val safeAction: NotificationCompat.Action
    // From Android 12 the safe action is a broadcast handled without opening the app; earlier
    // versions open MainActivity with the armed launch action instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val safeIntent = Intent(reactApplicationContext, PanicActionReceiver::class.java).apply {
        action = ACTION_SAFE
        putExtra(EXTRA_SESSION, sessionId)
        putExtra(EXTRA_TOKEN, token)
        putExtra(EXTRA_API, apiBase)
      }
      // Request codes 1, 2, 3 and 5 keep these PendingIntents apart, since intents that differ
      // only in extras would otherwise resolve to the same PendingIntent.
      val safePending = PendingIntent.getBroadcast(
        reactApplicationContext, 1, safeIntent, pendingFlags()
      )
      // The user must unlock the device before this action fires, so the token-bearing call cannot
      // be triggered from the lock screen.
      safeAction = NotificationCompat.Action.Builder(
        0,
        "I'm safe",
        safePending
      ).setAuthenticationRequired(true).build()
    } else {
      val safeIntent = Intent(reactApplicationContext, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_LAUNCH_ACTION, "armed")
        putExtra(EXTRA_SESSION, sessionId)
      }
      val safePending = PendingIntent.getActivity(
        reactApplicationContext, 1, safeIntent, pendingFlags()
      )
      safeAction = NotificationCompat.Action.Builder(
        0,
        "I'm safe",
        safePending
      ).build()
    }

    val helpIntent = Intent(reactApplicationContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_LAUNCH_ACTION, "help")
      putExtra(EXTRA_SESSION, sessionId)
    }
    val helpPending = PendingIntent.getActivity(
      reactApplicationContext, 2, helpIntent, pendingFlags()
    )

    val launchIntent = Intent(reactApplicationContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_LAUNCH_ACTION, "armed")
    }
    val launchPending = PendingIntent.getActivity(
      reactApplicationContext, 3, launchIntent, pendingFlags()
    )

    // Ongoing and low priority, it stays until hideSession; setOnlyAlertOnce lets a repeat
    // showSession update it without alerting again. setWhen takes milliseconds since the epoch, so
    // timeoutAt, a JS number and hence a Double, must be in that unit; it is truncated to Long,
    // and the countdown set below makes the chronometer show the time left until it.
    val builder = NotificationCompat
      .Builder(reactApplicationContext, CHANNEL)
      .setSmallIcon(R.drawable.notification_icon)
      .setContentTitle("Check-in running")
      .setContentText(if (address.isBlank()) "Tap to open your check-in" else address)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setWhen(timeoutAt.toLong())
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(launchPending)
      .addAction(safeAction)
      .addAction(0, "Help", helpPending)
      .setPriority(NotificationCompat.PRIORITY_LOW)
    builder.setChronometerCountDown(true)

    try {
      nm.notify(NOTIF_ID, builder.build())
    } catch (error: SecurityException) {
      // Notification permission missing: skip silently rather than crash.
    }
  }

  @ReactMethod
  fun hideSession() {
    // Cancels only the session notification; the nudge has its own id and stays.
    NotificationManagerCompat.from(reactApplicationContext).cancel(NOTIF_ID)
  }

  @ReactMethod
  fun showNudge(minutesLeft: Int) {
    val nm = NotificationManagerCompat.from(reactApplicationContext)

    val launchIntent = Intent(reactApplicationContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_LAUNCH_ACTION, "nudge")
    }
    val launchPending = PendingIntent.getActivity(
      reactApplicationContext, 5, launchIntent, pendingFlags()
    )

    // minutesLeft 5 gives the title "5 min left"; 0 or a negative value gives "Check-in ending".
    val builder = NotificationCompat
      .Builder(reactApplicationContext, NUDGE_CHANNEL)
      .setSmallIcon(R.drawable.notification_icon)
      .setContentTitle(if (minutesLeft > 0) "$minutesLeft min left" else "Check-in ending")
      .setContentText("Tap to say you are safe or add time")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(launchPending)

    try {
      nm.notify(NUDGE_ID, builder.build())
    } catch (error: SecurityException) {
      // Permission missing — see showSession.
    }
  }

  @ReactMethod
  fun hideNudge() {
    NotificationManagerCompat.from(reactApplicationContext).cancel(NUDGE_ID)
  }

  // On Android 14+ the full-screen intent permission may be missing; report
  // it and open its settings page on request.
  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    try {
      // The check exists only from Android 14, so earlier versions, like any failure below, report
      // true.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(true)
        return
      }
      val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      promise.resolve(nm.canUseFullScreenIntent())
    } catch (_: Exception) {
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun ensureFullScreenIntentPermission(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve("granted")
        return
      }
      val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.canUseFullScreenIntent()) {
        promise.resolve("granted")
        return
      }
      // Opens the settings page for this package, where the user can grant the permission.
      val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
        data = Uri.parse("package:${reactApplicationContext.packageName}")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Prefers the current activity; without one, the application context is used, which needs
      // the NEW_TASK flag added above.
      val activity = currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        reactApplicationContext.applicationContext.startActivity(intent)
      }
      // "requested" only means the settings page was opened; the user's choice shows up on a later
      // call.
      promise.resolve("requested")
    } catch (_: Exception) {
      // Any failure, such as no activity handling the settings intent, resolves "unavailable".
      promise.resolve("unavailable")
    }
  }

  @ReactMethod
  fun consumeLaunchAction(promise: Promise) {
    // Resolves null when no launch action is pending; because the take clears it, a second call
    // also gives null.
    promise.resolve(MainActivity.takeLaunchAction())
  }

  companion object {
    const val CHANNEL = "checkin_session"
    const val NUDGE_CHANNEL = "checkin_nudge"
    const val ACTION_SAFE = "com.telmetra.app.PANIC_SAFE"
    const val NOTIF_ID = 4711
    const val NUDGE_ID = 4712
    /**
     * Must match the key MainActivity reads; the values used are armed, help and nudge.
     */
    const val EXTRA_LAUNCH_ACTION = "panic_launch_action"
    const val EXTRA_SESSION = "session_id"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_API = "api_base"
  }
}
