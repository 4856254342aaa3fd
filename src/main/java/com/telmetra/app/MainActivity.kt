package com.telmetra.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {

  companion object {
    // Last panic_launch_action taken from an intent, kept until it is
    // consumed from JS.
    @Volatile
    private var launchAction: String? = null

    // Read-and-clear, so each launch action is handed out only once.
    fun takeLaunchAction(): String? {
      val action = launchAction
      launchAction = null
      return action
    }
  }

  private fun captureLaunchAction(intent: Intent?) {
    // Intents without the extra leave a pending action in place and do not wake the screen.
    val action = intent?.getStringExtra("panic_launch_action") ?: return
    launchAction = action
    showOverLockscreen()
  }

  // Shows the activity above the lock screen and turns the screen on.
  private fun showOverLockscreen() {
    try {
      // API 27+ uses the activity methods. Older versions fall back to the deprecated window
      // flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // The null callback means the outcome of the dismiss request is not observed.
        keyguardManager?.requestDismissKeyguard(this, null)
      } else {
        @Suppress("DEPRECATION")
        window.addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      }
    } catch (_: Exception) {
      // Best-effort only.
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "BlacklistApp"

  /**
   * Returns the instance of the [ReactActivityDelegate], with Fabric enabled according to
   * [fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
   DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // The window background is set before super.onCreate, so the first frame already uses the
    // startup colour.
    WindowBackgroundColor.INSTANCE.getWindowBackgroundColor(this)?.let { color ->
      window.setBackgroundDrawable(ColorDrawable(color))
    }

    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    RNBootSplash.init(this, R.style.BootTheme)

    // A cold-start intent is read here. Intents delivered to a running activity go through
    // onNewIntent.
    captureLaunchAction(intent)
    ShareIntakeModule.handleIntent(this, intent)

    // Splash setup and intent handling above run before super.onCreate; FLAG_SECURE and
    // edge-to-edge are applied after it.
    super.onCreate(savedInstanceState)

    // Secure by default: block screenshots / screen recording. The SecureScreen
    // native module can clear the flag again.
    window.setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE
    )

    // Edge-to-edge: keep the nav bar transparent so the app draws behind it,
    // without an enforced contrast scrim.
    window.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // This property exists only from API 29.
      window.isNavigationBarContrastEnforced = false
    }
  }

  // Once the activity leaves the screen, it no longer shows over the lock screen; the next panic
  // launch action turns this on again.
  override fun onStop() {
    super.onStop()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false)
      setTurnScreenOn(false)
    } else {
      @Suppress("DEPRECATION")
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
          or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    captureLaunchAction(intent)
    ShareIntakeModule.handleIntent(this, intent)
    // Later getIntent() calls then see this intent rather than the original launch intent.
    setIntent(intent)
  }
}
