package com.telmetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;

import checkin.CheckinServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import start.AppStart;

public class PanicTest extends AppHarness {
  /**
   * Starting the server in the field initializer can throw IOException, which is why the
   * constructor declares throws Exception.
   */
  private final CheckinServer server = new CheckinServer();
  private PanicNotificationModule panic;
  private ShadowNotificationManager notifications;

  public PanicTest() throws Exception {}

  @Before
  public void openSession() {
    // Opened before each test and stopped in closeServer, so each test gets its own server and
    // port.
    server.openSession("s1", "token-1");
    panic = module("PanicNotification");
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
  }

  @After
  public void closeServer() {
    server.close();
  }

  private Notification session() {
    // Gives null once the session notification is hidden.
    return notifications.getNotification(PanicNotificationModule.NOTIF_ID);
  }

  private void tapImSafe(String token, BooleanSupplier answered) throws Exception {
    // The first argument becomes notification.when, which is the countdown target. The empty
    // string is the text slot that an address replaces.
    panic.showSession("s1", 1_900_000_000_000.0, "", token, server.apiBase());
    session().actions[0].actionIntent.send();
    // The tap is handled off the test thread, so this runs the app until answered holds, with
    // 5_000 as the limit.
    AppStart.runUntil(5_000, answered);
  }

  @Test
  public void showSessionPostsTheOngoingCheckInWithItsActions() {
    panic.showSession("s1", 1_900_000_000_000.0, "", "token-1", server.apiBase());
    Notification notification = session();
    assertEquals("checkin_session", notification.getChannelId());
    // FLAG_ONGOING_EVENT keeps the user from swiping the check-in away.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Tap to open your check-in", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("I'm safe", notification.actions[0].title);
    assertEquals("Help", notification.actions[1].title);
    assertEquals(1_900_000_000_000L, notification.when);
    // The chronometer counts down to when.
    assertTrue(notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    // Posting again under the same NOTIF_ID updates the text in place and adds no second
    // notification.
    panic.showSession("s1", 1_900_000_000_000.0, "12 Main St", "token-1", server.apiBase());
    assertEquals("12 Main St", session().extras.getString(Notification.EXTRA_TEXT));
    panic.hideSession();
    assertNull(session());
  }

  @Test
  public void imSafeWithTheRightTokenMarksTheSessionSafeQuietly() throws Exception {
    ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
    // Vibration is the last sign of success, so the test waits for it. A 60 ms buzz and a removed
    // notification are all the user gets.
    tapImSafe("token-1", () -> vibrator.getMilliseconds() > 0);
    assertTrue(server.isSafe("s1"));
    assertNull(session());
    assertEquals(60, vibrator.getMilliseconds());
  }

  @Test
  public void imSafeRefusedOpensTheAppArmedOverTheLockScreenUntilItLeaves() throws Exception {
    // With the wrong token the server answers 401, so the session stays unsafe and the test waits
    // for the nudge notification instead.
    tapImSafe("wrong", () -> notifications.getNotification(PanicNotificationModule.NUDGE_ID) != null);
    assertFalse(server.isSafe("s1"));
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // Android 12+ blocks that start, so a notification opens the app instead.
    Notification told = notifications.getNotification(PanicNotificationModule.NUDGE_ID);
    assertEquals("Not marked safe", told.extras.getString(Notification.EXTRA_TITLE));
    Intent tapped = shadowOf(told.contentIntent).getSavedIntent();
    // filterEquals compares action, data, type, component and categories, so tapping the
    // notification opens the same screen as the blocked start.
    assertTrue(opened.filterEquals(tapped));
    activity.newIntent(tapped);
    // The launch action "armed" is handed out once; a second read gives null.
    assertEquals("armed", launchAction());
    assertNull(launchAction());
    assertTrue(shadowOf(activity.get()).getShowWhenLocked());
    activity.pause().stop();
    // Leaving the activity clears both lock-screen flags again.
    assertFalse(shadowOf(activity.get()).getShowWhenLocked());
    assertFalse(shadowOf(activity.get()).getTurnScreenOn());
  }

  @Test
  public void nudgeCountsDownThenEnds() {
    panic.showNudge(5);
    Notification nudge = notifications.getNotification(PanicNotificationModule.NUDGE_ID);
    assertEquals("checkin_nudge", nudge.getChannelId());
    // With 5 minutes left the title counts them; at 0 it says the check-in is ending.
    assertEquals("5 min left", nudge.extras.getString(Notification.EXTRA_TITLE));
    panic.showNudge(0);
    assertEquals("Check-in ending",
        notifications.getNotification(PanicNotificationModule.NUDGE_ID).extras.getString(Notification.EXTRA_TITLE));
    panic.hideNudge();
    assertNull(notifications.getNotification(PanicNotificationModule.NUDGE_ID));
  }

  private Object fullScreenIntent() {
    Answer can = new Answer();
    panic.canUseFullScreenIntent(can);
    Answer ensure = new Answer();
    panic.ensureFullScreenIntentPermission(ensure);
    // Joins both answers, so one string shows what was reported and what ensure did.
    return can.value() + " " + ensure.value();
  }

  @Test
  public void fullScreenIntentPermissionIsReportedAndAskedFor() {
    assertEquals("true granted", fullScreenIntent());
    // Once the permission is denied, ensure opens the system settings page for this package.
    shadowOf(app).denyPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
    assertEquals("false requested", fullScreenIntent());
    Intent settings = shadowOf(activity.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
    assertEquals("package:com.telmetra.app", settings.getDataString());
  }
}
