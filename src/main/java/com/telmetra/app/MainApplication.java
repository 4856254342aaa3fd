/*
 * Sets up process-wide state when the Android application starts. onCreate first swaps in a custom
 * HTTP client factory, then registers the notification channels, then loads React Native. The
 * ReactHost is built lazily, on the first getReactHost call, from the autolinked packages plus the
 * app's own packages. Every channel is built through ch, which sets private lock-screen visibility
 * and then runs a per-channel configuration function. A channel that fails to register is logged
 * and skipped, so startup carries on.
 */
package com.telmetra.app;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;

public final class MainApplication extends Application implements ReactApplication {

  // ReactHost, built on first use
  private final Lazy<ReactHost> reactHost = LazyKt.lazy(() -> createReactHost(this));

  /**
   * Returns quietly when the service is missing or is not a NotificationManager, so startup
   * continues without channels.
   */
  private void createNotificationChannels() {
    Object service = getSystemService(NOTIFICATION_SERVICE);
    NotificationManager nm = service instanceof NotificationManager ? (NotificationManager) service : null;
    if (nm == null) return;
    // every channel is private on the lock screen; the safety and panic channels also bypass Do Not Disturb
    Arrays.asList(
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
    ).forEach(c -> {
      // Each channel is created inside its own try, so one rejected channel does not stop the rest
      // from being registered.
      try { nm.createNotificationChannel(c); }
      catch (Exception e) { Log.w("MainApplication", "channel " + c.getId() + " not created: " + e.getMessage()); }
    });
    // Reads back every channel the app now owns, including any created on earlier launches. Their
    // ids are logged comma-joined with no length limit (-1), e.g. "safety,money,...".
    List<? extends NotificationChannel> existing = nm.getNotificationChannels();
    Log.i("MainApplication", "notif channels now: " + CollectionsKt.joinToString(existing, ",", "", "", -1, "...", c -> channelId(c)));
  }
  /**
   * Visibility is set before the config function runs, so a config could override it; none of the
   * configs here touch visibility.
   */
  private static NotificationChannel ch(String id, String name, int importance, Function1<NotificationChannel, Unit> config) { NotificationChannel ch = new NotificationChannel(id, name, importance); ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); config.invoke(ch); return ch; }
  /**
   * Used for channels that keep the system defaults that come with their importance level.
   */
  private static Unit noopChannelConfig(NotificationChannel c) { return Unit.INSTANCE; }
  /**
   * Transform that joinToString uses to turn each channel into its id for the log line.
   */
  private static CharSequence channelId(NotificationChannel c) { return c.getId(); }

  /**
   * Safety pattern: starts at once, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms, 1000 ms
   * in all.
   */
  private static Unit configureAlertChannel(NotificationChannel ch) {
    ch.enableVibration(true);
    ch.setVibrationPattern(new long[] { 0L, 400L, 200L, 400L });
    ch.setBypassDnd(true);
    return Unit.INSTANCE;
  }

  /**
   * Offers get no sound and no vibration. The reminder and status configs below apply the same two
   * settings to their own channels.
   */
  private static Unit silenceChannel(NotificationChannel ch) {
    ch.setSound(null, null);
    ch.enableVibration(false);
    return Unit.INSTANCE;
  }

  private static Unit silenceReminderChannel(NotificationChannel ch) {
    ch.setSound(null, null);
    ch.enableVibration(false);
    return Unit.INSTANCE;
  }

  private static Unit silenceStatusChannel(NotificationChannel ch) {
    ch.setSound(null, null);
    ch.enableVibration(false);
    return Unit.INSTANCE;
  }

  /**
   * Nudge is silent but vibrates 400 on, 150 off, 200 on, 150 off, 400 on, 1300 ms in total, so it
   * is felt without making noise.
   */
  private static Unit vibrateChannel(NotificationChannel ch) {
    ch.setSound(null, null);
    ch.enableVibration(true);
    ch.setVibrationPattern(new long[] { 0L, 400L, 150L, 200L, 150L, 400L });
    return Unit.INSTANCE;
  }

  /**
   * Panic pattern is three 500 ms pulses with 250 ms pauses, 2000 ms in all, longer than the
   * safety pattern. It also bypasses Do Not Disturb.
   */
  private static Unit configureUrgentChannel(NotificationChannel ch) {
    ch.enableVibration(true);
    ch.setVibrationPattern(new long[] { 0L, 500L, 250L, 500L, 250L, 500L });
    ch.setBypassDnd(true);
    return Unit.INSTANCE;
  }

  // replaces the default network client factory with one using its own connection pool and timeouts
  private void configureHttpClient() {
    // React Native's network module calls this factory whenever it needs a client. The builder
    // keeps the library defaults and these settings override them. A pool with zero idle
    // connections and a 1 s keep-alive means idle connections are not reused. The 25 s call
    // timeout bounds the whole call, connect and read included.
    OkHttpClientProvider.setOkHttpClientFactory(new OkHttpClientFactory() { @Override public OkHttpClient createNewNetworkModuleClient() {
      return OkHttpClientProvider.createClientBuilder(MainApplication.this)
          .connectionPool(new ConnectionPool(0, 1L, TimeUnit.SECONDS))
          .retryOnConnectionFailure(true)
          .connectTimeout(10L, TimeUnit.SECONDS)
          .readTimeout(20L, TimeUnit.SECONDS)
          .callTimeout(25L, TimeUnit.SECONDS)
          .build();
    }});
  }

  /**
   * Runs inside the lazy initializer, so it executes once. The app's packages are appended after
   * the autolinked ones, which relies on getPackages returning a mutable list.
   */
  private static ReactHost createReactHost(MainApplication app) {
    Context ctx = app.getApplicationContext();
    // build the autolinked package list then append our custom ones.
    ArrayList packages = new PackageList(app).getPackages();
    packages.add(new SecureScreenPackage());
    packages.add(new DeviceInfoPackage());
    packages.add(new AppModulesPackage());
    packages.add(new AppReactPackage());
    packages.add(new AppBackgroundPackage());
    return DefaultReactHost.getDefaultReactHost(ctx, packages);
  }

  /**
   * Kotlin's default lazy is synchronized, so concurrent first callers share one host.
   */
  @Override public ReactHost getReactHost() { return reactHost.getValue(); }
  /**
   * The HTTP factory is set before React Native loads so that clients it creates come from it.
   * Channels are registered before any JS can post notifications.
   */
  @Override public void onCreate() {
    super.onCreate();
    configureHttpClient();
    createNotificationChannels();
    ReactNativeApplicationEntryPoint.loadReactNative(this);
  }
}
