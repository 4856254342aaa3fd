/*
 * Lets JavaScript control FLAG_SECURE and FLAG_KEEP_SCREEN_ON on the current activity's window.
 * Two allow switches live in the companion, so all instances share them; the screen is secure
 * unless at least one of them is true.
 */
package com.telmetra.app

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SecureScreenModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SecureScreen"

  private fun applyFlag(secure: Boolean) {
    // With no current activity the change is dropped; the stored switches still apply on the next
    // call.
    val activity = reactApplicationContext.currentActivity ?: return
    // Window flags are changed on the UI thread, and the state check runs there too so it sees the
    // current flags.
    activity.runOnUiThread {
      val window = activity.window
      val alreadySecure =
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
      // Skips the change when the window already matches.
      if (secure == alreadySecure) {
        return@runOnUiThread
      }

      if (secure) {
        window.setFlags(
          WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE
        )
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      }
    }
  }

  @ReactMethod
  fun setAppScreenshotsAllowed(allowed: Boolean) {
    appScreenshotsAllowed = allowed
    // Setting the app switch to true while the other is false allows screenshots, so FLAG_SECURE
    // is cleared; setting it back to false with the other still false sets the flag again.
    applyFlag(!isScreenshotAllowed())
  }

  @ReactMethod
  fun setKeepScreenOn(keepOn: Boolean) {
    // Keeps the screen from dimming while set.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      val window = activity.window
      if (keepOn) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }

  @ReactMethod
  fun setScreenshotsAllowed(allowed: Boolean) {
    screenshotsAllowed = allowed
    applyFlag(!isScreenshotAllowed())
  }

  @ReactMethod
  fun setSecure(secure: Boolean) {
    // false is ignored here, and so is true while either switch allows screenshots, so this call
    // can only add the flag.
    if (!secure || isScreenshotAllowed()) {
      return
    }
    applyFlag(true)
  }

  companion object {
    @Volatile
    private var screenshotsAllowed = false
    @Volatile
    private var appScreenshotsAllowed = false

    private fun isScreenshotAllowed(): Boolean {
      // Either switch alone is enough to allow screenshots.
      return screenshotsAllowed || appScreenshotsAllowed
    }
  }
}
