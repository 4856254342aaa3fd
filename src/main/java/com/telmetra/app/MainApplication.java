package com.telmetra.app;

import S7.z_2;

import T2.i_2;
import T2.u_2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.defaults.d_2;

import i7.w_2;

import j7.o_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.jvm.functions.Function1;

import x7.l_2;

/**
 * Creates the notification channels and the network client factory at startup, and hands out the
 * ReactHost.
 */
public final class MainApplication extends Application implements u_2 {

  // ReactHost, built on first use
  private final Lazy reactHost = i7.f_2.b(() -> createReactHost(this));

  /**
   * If no NotificationManager is available, the method returns and no channel is created.
   */
  private void createNotificationChannels() {
    Object service = getSystemService(NOTIFICATION_SERVICE);
    NotificationManager nm = service instanceof NotificationManager ? (NotificationManager) service : null;
    if (nm == null) return;
    // every channel is private on the lock screen; the safety and panic channels also bypass Do Not Disturb
    ((List<NotificationChannel>) o_2.n(
        ch("safety", "Safety", NotificationManager.IMPORTANCE_HIGH, MainApplication::configureAlertChannel),
        ch("direct_contact", "Direct contact", NotificationManager.IMPORTANCE_DEFAULT, MainApplication::noopChannelConfig),
        ch("money", "Money", NotificationManager.IMPORTANCE_DEFAULT, MainApplication::noopChannelConfig),
        ch("account", "Account", NotificationManager.IMPORTANCE_DEFAULT, MainApplication::noopChannelConfig),
        ch("offers", "Offers and updates", NotificationManager.IMPORTANCE_LOW, MainApplication::silenceChannel),
        ch("quiet", "Quiet reminders", NotificationManager.IMPORTANCE_LOW, MainApplication::silenceReminderChannel),
        ch("checkin_session", "Check-in status", NotificationManager.IMPORTANCE_LOW, MainApplication::silenceStatusChannel),
        ch("checkin_nudge", "Check-in nudge", NotificationManager.IMPORTANCE_HIGH, MainApplication::vibrateChannel),
        ch("panic_alert", "Panic alert", NotificationManager.IMPORTANCE_HIGH, MainApplication::configureUrgentChannel),
        ch("circle", "Your three", NotificationManager.IMPORTANCE_DEFAULT, MainApplication::noopChannelConfig)
    )).forEach(c -> {
      // Each channel is created on its own, so one failure is logged and the rest are still
      // created. Recreating an existing id keeps the user's settings, so sound, vibration and DND
      // changes here reach only channels not yet created.
      try { nm.createNotificationChannel(c); }
      catch (Exception e) { Log.w("MainApplication", "channel " + c.getId() + " not created: " + e.getMessage()); }
    });
    // Reads the channels back so the log shows what the system actually holds, e.g.
    // "safety,money,...".
    List<? extends NotificationChannel> existing = nm.getNotificationChannels();
    Log.i("MainApplication", "notif channels now: " + o_2.j0(existing, ",", null, null, 0, null, c -> channelId((NotificationChannel) c), 30, null));
  }
  /**
   * Lock-screen privacy is set before the config function runs, so a config could still override
   * it.
   */
  private static NotificationChannel ch(String id, String name, int importance, Function1<NotificationChannel, w_2> config) { NotificationChannel ch = new NotificationChannel(id, name, importance); ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); config.j(ch); return ch; }
  private static w_2 noopChannelConfig(NotificationChannel c) { l_2.g(c, "<this>"); return w_2.a; }
  private static CharSequence channelId(NotificationChannel c) { String id = c.getId(); l_2.f(id, "getId(...)"); return id; }

  /**
   * The pattern reads as off/on pairs in milliseconds: start at once, buzz 400, pause 200, buzz
   * 400.
   */
  private static w_2 configureAlertChannel(NotificationChannel ch) {
    l_2.g(ch, "$this$channel");
    ch.enableVibration(true);
    ch.setVibrationPattern(new long[] { 0L, 400L, 200L, 400L });
    ch.setBypassDnd(true);
    return w_2.a;
  }

  private static w_2 silenceChannel(NotificationChannel ch) {
    l_2.g(ch, "$this$channel");
    ch.setSound((Uri) null, (AudioAttributes) null);
    ch.enableVibration(false);
    return w_2.a;
  }

  private static w_2 silenceReminderChannel(NotificationChannel ch) {
    l_2.g(ch, "$this$channel");
    ch.setSound((Uri) null, (AudioAttributes) null);
    ch.enableVibration(false);
    return w_2.a;
  }

  private static w_2 silenceStatusChannel(NotificationChannel ch) {
    l_2.g(ch, "$this$channel");
    ch.setSound((Uri) null, (AudioAttributes) null);
    ch.enableVibration(false);
    return w_2.a;
  }

  /**
   * No sound, but a longer pattern: 400 on, 150 off, 200 on, 150 off, 400 on.
   */
  private static w_2 vibrateChannel(NotificationChannel ch) {
    l_2.g(ch, "$this$channel");
    ch.setSound((Uri) null, (AudioAttributes) null);
    ch.enableVibration(true);
    ch.setVibrationPattern(new long[] { 0L, 400L, 150L, 200L, 150L, 400L });
    return w_2.a;
  }

  /**
   * Three 500 ms buzzes with 250 ms gaps, longer than the safety channel's two 400 ms buzzes.
   */
  private static w_2 configureUrgentChannel(NotificationChannel ch) {
    l_2.g(ch, "$this$channel");
    ch.enableVibration(true);
    ch.setVibrationPattern(new long[] { 0L, 500L, 250L, 500L, 250L, 500L });
    ch.setBypassDnd(true);
    return w_2.a;
  }

  // replaces the default network client factory with one using its own connection pool and timeouts
  private void configureHttpClient() {
    // The factory is registered in onCreate before the React host is built.
    x3.g_2.g(new x3.f_2() { @Override public z_2 a() {
      return x3.g_2.d(MainApplication.this)
          .f(new S7.k_2(0, 1L, TimeUnit.SECONDS))
          .O(true)
          .e(10L, TimeUnit.SECONDS)
          .N(20L, TimeUnit.SECONDS)
          .d(25L, TimeUnit.SECONDS)
          .b();
    }});
  }

  private static T2.w_2 createReactHost(MainApplication app) {
    Context ctx = app.getApplicationContext();
    l_2.f(ctx, "getApplicationContext(...)");
    // build the autolinked package list then append our custom ones.
    ArrayList packages = new i_2(app).a();
    packages.add(new SecureScreenPackage());
    packages.add(new DeviceInfoPackage());
    packages.add(new AppModulesPackage());
    packages.add(new AppReactPackage());
    packages.add(new AppBackgroundPackage());
    l_2.f(packages, "apply(...)");
    // The package list must be complete here, because it is passed once when the host is built.
    return d_2.c(ctx, packages, null, null, null, null, false, null, null, null, 1020, null);
  }

  @Override public T2.w_2 b() { return (T2.w_2) reactHost.getValue(); }
  /**
   * The client factory and the channels are set up before React starts.
   */
  @Override public void onCreate() {
    super.onCreate();
    configureHttpClient();
    createNotificationChannels();
    T2.z_2.a(this);
  }
}
