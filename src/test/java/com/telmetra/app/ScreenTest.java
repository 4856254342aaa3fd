/*
 * Tests modules that change the activity window or read device facts: live background colour, the
 * device label, the screenshot and keep-screen-on flags, and the emergency settings shortcut.
 * Window changes are posted rather than applied at once, so tests run the app for 10 before
 * reading the window.
 */
package com.telmetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class ScreenTest extends AppHarness {
  private Window window() {
    return activity.get().getWindow();
  }

  private boolean flag(int flag) {
    // Runs the app first so the flag change posted by the module has reached the window.
    runFor(10);
    return (window().getAttributes().flags & flag) != 0;
  }

  @Test
  public void setColorLiveRecoloursTheWindowWhenTheColourParses() {
    AppBackgroundModule background = module("AppBackground");
    background.setColorLive("#ff0000");
    runFor(10);
    assertEquals(Color.RED, ((ColorDrawable) window().getDecorView().getBackground()).getColor());
    // A colour that does not parse leaves the last good colour, red, in place.
    background.setColorLive("not a colour");
    runFor(10);
    assertEquals(Color.RED, ((ColorDrawable) window().getDecorView().getBackground()).getColor());
  }

  @Test
  public void deviceInfoLabelsThePhone() {
    ShadowBuild.setManufacturer("google");
    ShadowBuild.setModel("Pixel 7");
    Map<String, Object> constants = ((DeviceInfoModule) module("DeviceInfoNative")).getConstants();
    assertEquals("Google Pixel 7", constants.get("label"));
    assertEquals("android", constants.get("platform"));
    // An empty manufacturer and a blank model give the fallback "Android phone" label.
    ShadowBuild.setManufacturer("");
    ShadowBuild.setModel(" ");
    assertEquals("Android phone", ((DeviceInfoModule) module("DeviceInfoNative")).getConstants().get("label"));
  }

  @Test
  public void screenshotsAreBlockedWhileNeitherSwitchAllowsThem() {
    SecureScreenModule secure = module("SecureScreen");
    // FLAG_SECURE is set only while setSecure is on and both screenshot switches are off. Turning
    // on either switch clears it.
    secure.setAppScreenshotsAllowed(false);
    secure.setScreenshotsAllowed(true);
    assertFalse(flag(WindowManager.LayoutParams.FLAG_SECURE));
    secure.setSecure(true);
    assertFalse(flag(WindowManager.LayoutParams.FLAG_SECURE));
    secure.setScreenshotsAllowed(false);
    assertTrue(flag(WindowManager.LayoutParams.FLAG_SECURE));
    secure.setAppScreenshotsAllowed(true);
    assertFalse(flag(WindowManager.LayoutParams.FLAG_SECURE));
    secure.setAppScreenshotsAllowed(false);
    secure.setSecure(true);
    assertTrue(flag(WindowManager.LayoutParams.FLAG_SECURE));
    secure.setKeepScreenOn(true);
    assertTrue(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    secure.setKeepScreenOn(false);
    assertFalse(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  @Test
  public void emergencySettingsOpenOnlyWhereTheDeviceHasThem() {
    ShadowBuild.setManufacturer("samsung");
    EmergencySettingsModule emergency = module("EmergencySettings");
    // Samsung's SOS settings screen does not exist yet, so open reports false and starts nothing.
    assertEquals(Map.of("opened", false, "manufacturer", "samsung"), call(emergency::open).value());
    // Registering the activity lets it resolve, so open now starts it.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
        "com.samsung.android.emergencymode", "com.samsung.android.emergencymode.SosSettingActivity"));
    assertEquals(Map.of("opened", true, "manufacturer", "samsung"), call(emergency::open).value());
    assertEquals("com.samsung.android.emergencymode.SosSettingActivity",
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
