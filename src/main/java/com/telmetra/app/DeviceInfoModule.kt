/*
 * Exposes fixed device constants to JavaScript: the ANDROID_ID, a display label made from
 * manufacturer and model, and the platform name.
 */
package com.telmetra.app

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.util.Locale

class DeviceInfoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "DeviceInfoNative"

  override fun getConstants(): MutableMap<String, Any> {
    val androidId =
      try {
        // A null result or a thrown exception both end as an empty deviceId.
        Settings.Secure.getString(
          reactApplicationContext.contentResolver,
          Settings.Secure.ANDROID_ID
        ).orEmpty()
      } catch (_: Exception) {
        ""
      }

    val brand = (Build.MANUFACTURER ?: "").replaceFirstChar { c ->
      c.uppercase(Locale.ROOT)
    }
    val model = Build.MODEL ?: ""
    // Manufacturer "xyz" and model "X1" give "Xyz X1"; blank parts are dropped, and if both are
    // blank the label becomes "Android phone".
    val label = listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ").trim()

    return hashMapOf(
      "deviceId" to androidId,
      "label" to label.ifBlank { "Android phone" },
      "platform" to "android"
    )
  }
}
