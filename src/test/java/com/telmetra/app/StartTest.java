/*
 * Checks what the app sets up at start. That covers the native modules registered on the React
 * context and the state MainActivity opens with. It also covers the notification channels the
 * application creates and the OkHttp client used for network requests.
 */
package com.telmetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import checkin.CheckinServer;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;

import start.AppStart;

public class StartTest extends AppHarness {
  @Test
  public void everyPackageRegistersItsModulesUnderTheirNames() {
    // The exact set of 17 names, so adding or renaming a module means changing this test.
    assertEquals(Set.of("SecureScreen", "DeviceInfoNative", "Libsignal", "MediaPicker", "PhotoSave",
            "VoiceNote", "Argon2", "IncomingCall", "CallAudio", "EmergencySettings", "PhoneHistory",
            "ShareIntake", "ShareCard", "IdCheck", "PanicNotification", "AppBackground", "ImagePicker"),
        AppStart.reactContext().getNativeModules().keySet());
  }

  @Test
  public void mainActivityStartsWithStoredBackgroundSecureAndHandsOutLaunchActionsOnce() {
    ((AppBackgroundModule) module("AppBackground")).setColor("#123456");
    MainActivity next = Robolectric.buildActivity(MainActivity.class,
        new Intent(app, MainActivity.class).putExtra("panic_launch_action", "help")).setup().get();
    assertEquals(Color.parseColor("#123456"),
        ((ColorDrawable) next.getWindow().getDecorView().getBackground()).getColor());
    // FLAG_SECURE is set at start without any SecureScreen call.
    assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals("help", launchAction());
    assertNull(launchAction());
    // A launch action that arrives by newIntent is handed out as well.
    activity.newIntent(new Intent().putExtra("panic_launch_action", "armed"));
    assertEquals("armed", launchAction());
  }

  @Test
  public void applicationCreatesTheNotificationChannels() {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Ten channels in all; only some are checked in detail.
    assertEquals(10, nm.getNotificationChannels().size());
    NotificationChannel safety = nm.getNotificationChannel("safety");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, safety.getImportance());
    // Vibration patterns alternate wait and vibrate times in milliseconds, starting with a wait.
    assertArrayEquals(new long[] {0, 400, 200, 400}, safety.getVibrationPattern());
    assertTrue(safety.canBypassDnd());
    NotificationChannel panic = nm.getNotificationChannel("panic_alert");
    assertArrayEquals(new long[] {0, 500, 250, 500, 250, 500}, panic.getVibrationPattern());
    assertTrue(panic.canBypassDnd());
    NotificationChannel nudge = nm.getNotificationChannel("checkin_nudge");
    assertArrayEquals(new long[] {0, 400, 150, 200, 150, 400}, nudge.getVibrationPattern());
    assertFalse(nudge.canBypassDnd());
    // No sound on the nudge channel, so nudges only vibrate.
    assertNull(nudge.getSound());
    NotificationChannel session = nm.getNotificationChannel("checkin_session");
    assertEquals(NotificationManager.IMPORTANCE_LOW, session.getImportance());
    assertFalse(session.shouldVibrate());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("circle").getImportance());
  }

  @Test
  public void networkClientKeepsNoIdleConnectionsAndHasTheAppTimeouts() throws Exception {
    OkHttpClient client = OkHttpClientProvider.createClient(app);
    // Timeouts are in milliseconds: 10 s to connect, 20 s to read and 25 s for a whole call.
    assertEquals(10_000, client.connectTimeoutMillis());
    assertEquals(20_000, client.readTimeoutMillis());
    assertEquals(25_000, client.callTimeoutMillis());
    assertTrue(client.retryOnConnectionFailure());
    try (CheckinServer server = new CheckinServer()) {
      Request request = new Request.Builder().url(server.apiBase() + "/checkin/sessions/x/safe")
          .post(RequestBody.create(new byte[0])).build();
      // Closing the response frees the connection; the pool check below shows it is not kept idle.
      client.newCall(request).execute().close();
    }
    assertEquals(0, client.connectionPool().idleConnectionCount());
  }
}
